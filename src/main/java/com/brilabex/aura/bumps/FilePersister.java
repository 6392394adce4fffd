/*
 * Appends byte records to one file in a given directory, skipping any write that would push the
 * file to its maximum size. Write and close failures are logged and do not propagate to the
 * caller.
 */
package com.brilabex.aura.bumps;

import com.brilabex.aura.helper.CrashlyticsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FilePersister {

    private final int mMaxSize;
    private final File mFile;

    public FilePersister(File dir, String filename, int maxFileSize) {
        mMaxSize = maxFileSize;

        if (!dir.exists()) {
            // mkdir creates only the last directory level, so the parent must already exist; its
            // result is ignored.
            dir.mkdir();
        }

        mFile = new File(dir, filename);
    }

    public void saveDataToFile(byte[] bytes) {
        long fileSize = mFile.length();
        // A missing file has length 0. The check is strict: with a 5,000,000 cap and a
        // 4,999,990-byte file, a 53-byte record (one sample) is dropped whole, never cut short.
        if (fileSize + bytes.length < mMaxSize) {
            writeDataToFile(bytes, mFile);
        }
    }

    private static void writeDataToFile(byte[] fileData, File outputFile) {
        FileOutputStream fileOutputStream = null;
        try {
            // Opens in append mode, so each record is added after the earlier ones.
            fileOutputStream = new FileOutputStream(outputFile, true);
            fileOutputStream.write(fileData);
        } catch (IOException e) {
            CrashlyticsHelper.logException("BUMPS_DETECTOR", "FilePersister writeDataToFile - can`t write to file", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    CrashlyticsHelper.logException("BUMPS_DETECTOR", "FilePersister writeDataToFile - can`t close file output stream", e);
                }
            }
        }
    }
}
