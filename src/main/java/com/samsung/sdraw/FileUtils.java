package com.samsung.sdraw;

import java.io.File;

/**
 * File helpers for the sprite cache files.
 */
class FileUtils {

    static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    static boolean ensureDirectory(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes every file below path; the directory itself goes too when deleteSelf is set.
     */
    static void clearDirectory(String path, boolean deleteSelf) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    clearDirectory(f.getPath(), true);
                } else {
                    f.delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }
}
