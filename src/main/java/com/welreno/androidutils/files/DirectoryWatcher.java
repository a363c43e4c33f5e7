package com.welreno.androidutils.files;

import android.app.Activity;
import android.os.FileObserver;

import com.welreno.tango.player.core.PermissionsManager;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class abstracts the creation and use of the FileObserver class provided by android
 * Contains a list of files and the dir to watch
 *
 * When created it will create a FileObserver to monitor the directory
 * Listeners are notified with the list of files, ordered by modification date, whenever files
 * are created, written or deleted.
 * Starts watching only once storage permission has been granted.
 */

public class DirectoryWatcher extends FileObserver {

    private static final String TAG = DirectoryWatcher.class.getSimpleName();

    /**
     * One watcher per path string, created on first request and kept for the life of the process;
     * later calls ignore the activity argument.
     */
    private static Map<String, DirectoryWatcher> sWatchers = new HashMap<>();

    public final Event<List<String>> ON_FILES_UPDATED = new Event<>();
    public final Event<String> ON_CLOSE_WRITE = new Event<>();
    public final Event<String> ON_DELETE_EVENT = new Event<>();

    /**
     * Stays null until start() succeeds, so update() before that reads from a null directory path.
     */
    private String dirPath;

    private final Object mutex = new Object();
    /**
     * Set true only once the directory exists, the initial listing is loaded and watching has
     * begun.
     */
    private boolean valid = false;
    private List<String> files = new ArrayList<>();
    private Set<String> hiddenFiles = new HashSet<>();

    /**
     * Not synchronized, so concurrent first calls for the same path could each build a watcher.
     */
    public static DirectoryWatcher getDirectoryWatcher(Activity activity, String path) {
        if(!sWatchers.containsKey(path))
            sWatchers.put(path, new DirectoryWatcher(activity, path));

        return sWatchers.get(path);
    }

    private DirectoryWatcher(Activity activity, String path) {
        // ALL_EVENTS is observed, but onEvent reacts only to create, delete and close-write.
        super(path, FileObserver.ALL_EVENTS);

        PermissionsManager pm = new PermissionsManager(activity);

        boolean isGranted = pm.hasStoragePermission();

        // Without permission, start runs later from the permission-granted event, on whatever
        // thread raises it.
        if (isGranted)
            start(path);
        else
            PermissionsManager.STORAGE_PERMISSION_GRANTED.register(new Action<Void>() {
                @Override
                public void invoke(Void aVoid) {
                    start(path);
                }
            });
    }

    private void start(String path) {
        // guard against dirs that don't exist on the filesystem
        File dir = new File(path);
        // Missing directories are created first; if creation fails or the path is a file, the
        // watcher stays invalid and never watches.
        if(!dir.exists())
            dir.mkdirs();

        // Check for directory
        boolean isDir = dir.isDirectory();
        if(!isDir) {
            valid = false;
            return;
        }

        // Set path
        dirPath = path;
        // Set up initial files
        setFiles(FileUtilities.getFilesOrderedByModDate(dirPath));
        //start monitoring for watching
        startWatching();
        // Marked valid after the initial listing so listeners get a full list from the first
        // update.
        valid = true;

        // Notify about getting the inital set of files
        update();
    }

    @Override
    public void onEvent(int event, String path) {

        // Events are compared with ==, so an event value carrying extra flag bits matches none of
        // these checks.
        if(event == FileObserver.CLOSE_WRITE)
            ON_CLOSE_WRITE.invoke(path);

        if(event == FileObserver.DELETE)
            ON_DELETE_EVENT.invoke(path);

        // Each create, delete or close-write re-reads the whole directory on its own new thread.
        if(event == FileObserver.CREATE || event == FileObserver.DELETE || event == FileObserver.CLOSE_WRITE)
            update();
    }

    public void update() {
        // The listing runs off the observer thread; the mutex makes each re-read and its
        // notification happen as a unit.
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(mutex) {
                    setFiles(FileUtilities.getFilesOrderedByModDate(dirPath));
                    ON_FILES_UPDATED.invoke(getFiles());
                }
            }
        });

        updateThread.start();
    }

    private void setFiles(List<String> filesIn) {
        // Unsynchronized here; callers inside update() already hold the mutex.
        this.files = filesIn;
    }

    /**
     * Returns a fresh copy with hidden paths removed, so callers may change it freely.
     */
    public List<String> getFiles() {
        synchronized(mutex) {

            // Copy the current files
            List<String> newFiles = new ArrayList(files);

            // Remove hidden files
            newFiles.removeAll(hiddenFiles);

            return newFiles;
        }
    }

    /**
     * Hiding fires the delete event so listeners drop the file even though it still exists on
     * disk.
     */
    public void setFileHidden(String filepath, boolean hidden) {
        if(hidden) {
            hiddenFiles.add(filepath);
            ON_DELETE_EVENT.invoke(filepath);
        }
        else
            hiddenFiles.remove(filepath);

        // Listeners are called on the caller's thread here, unlike update().
        ON_FILES_UPDATED.invoke(getFiles());
    }
}
