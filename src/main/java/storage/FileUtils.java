package storage;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * File helpers for installing and rolling back data updates.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes a file or a directory with everything in it; a missing file counts as deleted.
     */
    public static boolean deleteRecursively(File file) {
        return FilesKt.deleteRecursively(file);
    }

    /**
     * Deletes everything inside a directory and keeps the directory itself. Fails when the path is
     * not a directory or a child could not be deleted.
     */
    public static boolean clearDirectory(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null for a path that is not a directory or cannot be read.
        if (children == null) return false;
        boolean success = true;
        for (File child : children) {
            // &= does not short-circuit, so the loop goes on after a failed child and still
            // returns false in the end.
            success &= deleteRecursively(child);
        }
        return success;
    }

    public static boolean deleteDirectory(File dir) {
        // A plain file or a missing path gives false and is not deleted, unlike deleteRecursively.
        return dir.isDirectory() && deleteRecursively(dir);
    }
}
