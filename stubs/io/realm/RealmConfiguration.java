// Stands in for Realm Java 3.x (in-memory): io.realm.RealmConfiguration. It names the Realm file
// ("default.realm" in the files directory of the context given to Realm.init); every configuration
// for the same file shares one in-memory store. The asset file is remembered but not read: no
// preloaded Realm file ships with the app, so a store starts empty.
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    private final File directory;
    private final String fileName;
    private final String assetFile;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.fileName = builder.fileName;
        this.assetFile = builder.assetFile;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    String getPath() {
        return new File(directory, fileName).getAbsolutePath();
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private final File directory;
        private final String fileName = "default.realm";
        private String assetFile;
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
            Context context = Realm.applicationContext();
            if (context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = context.getFilesDir();
        }

        public Builder assetFile(String assetFile) {
            if (assetFile == null || assetFile.isEmpty()) {
                throw new IllegalArgumentException("A non-empty asset file path must be provided");
            }
            this.assetFile = assetFile;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
