/*
 * Copies an input stream into a named file in the app cache directory, and closes the stream
 * afterwards whatever the outcome.
 */
package com.cytaria.app.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers
 */
public class FileUtils {

    public static void saveStreamToCache (final Context context, final String fileName, final InputStream inputStream) {
        final File file = new File(context.getCacheDir() + File.separator + fileName);
        OutputStream output = null;
        try {
            file.createNewFile();
            // FileOutputStream truncates any existing file of that name, so an earlier cached copy
            // is overwritten.
            output = new FileOutputStream(file);
            final byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1 at end of stream, writing only the bytes
            // read each time.
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (final Exception e) {
            e.printStackTrace();
            // A partly written file would pass for a complete one.
            file.delete();
        } finally {
            try {
                inputStream.close();
                if (output != null) {
                    output.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

}
