/*
 * Holds camera-storage values that are built once in the static initializer: the external images
 * content URI, two small RGB_565 bitmaps, the DCIM/Camera path and a hash string of that path.
 * isCameraStorageWritable checks the storage state and the DCIM folder each time it is called.
 */
package cn.lanbetec.opengl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public final class CameraStorage {
    public static final String cameraDirectory;
    public static final String cameraDirectoryHash;
    public static final Bitmap placeholderBitmap;
    public static final Bitmap pixelBitmap;
    private static final Uri mediaStoreUri;

    static {
        mediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        placeholderBitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565);
        pixelBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        cameraDirectory = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
        // The hash is taken from the lowercased path, so two paths that differ only in letter case
        // give the same string.
        cameraDirectoryHash = String.valueOf(cameraDirectory.toLowerCase().hashCode());
    }

    public static boolean isCameraStorageWritable() {
        String path = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(path)) {
            return false;
        } else {
            path = Environment.getExternalStorageDirectory().toString() + "/DCIM";
            File directory = new File(path);
            // mkdirs is tried only when DCIM is not already a directory. If creating it fails,
            // false is returned before canWrite is checked.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return false;
            } else {
                return directory.canWrite();
            }
        }
    }
}
