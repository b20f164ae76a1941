/*
 * Provides recursive folder clearing and zip extraction on java.io, and neither reports failure to
 * the caller. deleteContents ignores deletes that fail, and unzip logs an IOException and stops at
 * the entry that failed.
 */
package com.xiaomi.ecom.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Deletes everything inside the folder and keeps the folder.
     */
    public static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A folder is emptied before its own delete, because File.delete removes only
                // empty folders.
                deleteContents(file);
            }
            file.delete();
        }
    }

    /**
     * Unzips the archive into destDir, keeping its folders.
     */
    public static void unzip(String zipPath, String destDir) {
        byte[] buffer = new byte[4096];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here as well, because an archive may list a file
                // without an earlier entry for its folder.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int count;
                    // in.read returns -1 at the end of the current entry, so each file gets only
                    // its own bytes.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            android.util.Log.e(TAG, "unzip failed: " + zipPath, e);
        }
    }
}
