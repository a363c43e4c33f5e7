package com.welreno.androidutils.files;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for the gallery (listing, media scanner) and for unpacking the OBB archive.
 */
public class FileUtilities {

    private static final String TAG = FileUtilities.class.getSimpleName();

    private FileUtilities() {
    }

    /**
     * Lists the plain files of a directory as absolute paths, newest first (the gallery shows the
     * latest capture at index 0, and the gallery button takes its thumbnail from there). Files
     * with the same modification time keep name order. A null, missing or unreadable directory
     * gives an empty list.
     */
    public static List<String> getFilesOrderedByModDate(String directoryPath) {
        List<String> result = new ArrayList<>();
        if (directoryPath == null) {
            return result;
        }

        File[] files = new File(directoryPath).listFiles();
        if (files == null) {
            return result;
        }

        // The modification time is read once per file, so a file written during the sort cannot
        // break the comparator's contract.
        final List<File> plainFiles = new ArrayList<>();
        final List<Long> modified = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                plainFiles.add(file);
                modified.add(file.lastModified());
            }
        }

        Integer[] order = new Integer[plainFiles.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int byDate = Long.compare(modified.get(b), modified.get(a));
                return byDate != 0 ? byDate : plainFiles.get(a).getName().compareTo(plainFiles.get(b).getName());
            }
        });

        for (Integer index : order) {
            result.add(plainFiles.get(index).getAbsolutePath());
        }
        return result;
    }

    /**
     * Asks the media scanner to look at the path, so a new file appears in the device gallery and
     * a deleted one leaves it. Does nothing without a context.
     */
    public static void notifyGalleryAboutFile(Context context, String path) {
        if (context == null || path == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * Unpacks a zip archive into a destination directory on its own thread. isLoading() turns
     * true once start() has been called and stays true; isDone() turns true when the work ends,
     * also when it failed, so callers that wait on it are always released.
     */
    public static class ZipFileUnpacker {
        private static final int BUFFER_SIZE = 64 * 1024;

        private final String zipFile;
        private final String destination;

        // Read by other threads in a busy-wait, so the writes must be visible at once.
        private volatile boolean loading = false;
        private volatile boolean done = false;

        public ZipFileUnpacker(String zipFile, String destination) {
            this.zipFile = zipFile;
            this.destination = destination;
        }

        /**
         * Starts unpacking on a new thread; a second call does nothing.
         */
        public synchronized void start() {
            if (loading) {
                return;
            }
            loading = true;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        unpack();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to unpack " + zipFile, e);
                    } finally {
                        done = true;
                    }
                }
            }, "ZipFileUnpacker");
            thread.start();
        }

        private void unpack() throws IOException {
            File destinationDir = new File(destination);
            if (!destinationDir.isDirectory() && !destinationDir.mkdirs()) {
                throw new IOException("Cannot create " + destination);
            }
            String destinationRoot = destinationDir.getCanonicalPath() + File.separator;

            byte[] buffer = new byte[BUFFER_SIZE];
            InputStream in = new FileInputStream(zipFile);
            try {
                ZipInputStream zip = new ZipInputStream(in);
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File target = new File(destinationDir, entry.getName());
                    // An entry whose name climbs out of the destination (../) is refused.
                    if (!target.getCanonicalPath().startsWith(destinationRoot)) {
                        throw new IOException("Entry outside the destination: " + entry.getName());
                    }

                    if (entry.isDirectory()) {
                        if (!target.isDirectory() && !target.mkdirs()) {
                            throw new IOException("Cannot create " + target);
                        }
                    } else {
                        File parent = target.getParentFile();
                        if (!parent.isDirectory() && !parent.mkdirs()) {
                            throw new IOException("Cannot create " + parent);
                        }
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                        try {
                            int read;
                            while ((read = zip.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            out.close();
                        }
                        if (entry.getTime() > 0) {
                            target.setLastModified(entry.getTime());
                        }
                    }
                    zip.closeEntry();
                }
            } finally {
                in.close();
            }
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isDone() {
            return done;
        }

        public String getZipFile() {
            return zipFile;
        }
    }
}
