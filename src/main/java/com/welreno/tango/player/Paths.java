package com.welreno.tango.player;

import android.os.Environment;

import com.welreno.tango.player.core.PermissionsManager;
import com.welreno.tango.player.utilities.Action;

import java.io.File;

/**
 * Storage locations of the app.
 * <ul>
 * <li>Internal storage (set once at start from Context.getFilesDir()): the OBB is unpacked there,
 * and it holds assets/scenes, assets/poses/sprites, assets/poses/thumbnails, assets/postEffects and
 * temp (the capture files temp_image.jpg and temp_final.mp4).</li>
 * <li>GALLERY_PATH: the public Pictures folder named after the app, where saved photos and videos
 * go and which the gallery lists.</li>
 * </ul>
 */
public final class Paths {

    private static final String GALLERY_FOLDER = "Holo";
    private static final String TEMP_FOLDER = "temp";

    /**
     * Read as a field by Kotlin callers (Paths.internalStorage); Java and the other Kotlin callers
     * use getInternalStorage().
     */
    public static String internalStorage;

    /**
     * Re-read at each setInternalStorage, so it follows the external storage of the running
     * process.
     */
    public static String GALLERY_PATH = galleryPath();

    static {
        // The gallery folder can only be made once storage may be written.
        PermissionsManager.STORAGE_PERMISSION_GRANTED.register(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                new File(GALLERY_PATH).mkdirs();
            }
        });
    }

    private Paths() {
    }

    /**
     * Called at application start with the files directory. Also makes the capture temp folder
     * and, where storage may already be written, the gallery folder.
     */
    public static void setInternalStorage(String path) {
        internalStorage = path;
        new File(path, TEMP_FOLDER).mkdirs();

        GALLERY_PATH = galleryPath();
        new File(GALLERY_PATH).mkdirs();
    }

    public static String getInternalStorage() {
        return internalStorage;
    }

    private static String galleryPath() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (pictures == null) {
            pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        }
        return new File(pictures, GALLERY_FOLDER).getAbsolutePath();
    }
}
