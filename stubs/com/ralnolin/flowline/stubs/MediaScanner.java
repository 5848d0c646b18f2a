/*
 * Stand-in for the device's media scanner: a Robolectric shadow of
 * android.media.MediaScannerConnection, whose own shadow only records the paths and never calls
 * back. Registered for every Robolectric run in robolectric.properties. Scanning a file enters it
 * (name, folder and type) into the media store and calls back with the media URI it got there.
 */
package com.ralnolin.flowline.stubs;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (int index = 0; index < paths.length; index++) {
            File file = new File(paths[index]);
            Uri uri = null;
            if (file.isFile()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.getExternalStorageDirectory().toPath().relativize(file.getParentFile().toPath()).toString());
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypes == null ? null : mimeTypes[index]);
                uri = context.getContentResolver().insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
            }
            if (callback != null) callback.onScanCompleted(paths[index], uri);
        }
    }
}
