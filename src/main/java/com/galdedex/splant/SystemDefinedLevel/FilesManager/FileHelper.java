/*
 * Deletes a single file by path for the files manager.
 */
package com.galdedex.splant.SystemDefinedLevel.FilesManager;

import android.content.Context;

import java.io.File;

/**
 * File operations for FilesManager.
 */
public class FileHelper {
    private Context context;

    public FileHelper(Context context) {
        this.context = context;
    }

    /**
     * @return whether the file at fileSrc was deleted.
     */
    public boolean delFile(String fileSrc) {
        File file = new File(fileSrc);
        // A directory or a missing path returns false without any delete attempt.
        return file.isFile() && file.delete();
    }
}
