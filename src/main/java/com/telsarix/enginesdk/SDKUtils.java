/*
 * Static helpers: stream copying and quiet closing, recursive delete, copying and unzipping APK
 * assets into the working directory, and network-type and storage-size queries. Also
 * scoped-storage and URI-permission checks and random strings. copyFromAsset and extractFromAsset
 * build on copyStream and close, as do AttachmentMaker and SDKLogger. The file helpers report
 * failure by return code or boolean. copyFromAsset throws only for bad arguments or an asset that
 * cannot be opened.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, network and device helpers of the SDK.
 */
public class SDKUtils {
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared generator serves every randomString call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmptyString(String str) {
        // Null and "" are treated alike.
        return str == null || str.length() == 0;
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Anything thrown by close is swallowed, so a call in a finally block never replaces
            // the caller's own result or exception.
            closeable.close();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Deletes a file or a whole directory tree. Returns false if anything is left.
     */
    public static boolean delete(File file) {
        // A missing file counts as success, so deleting the same path twice returns true both
        // times.
        if (file == null || !file.exists()) {
            return true;
        }
        boolean ret = true;
        // Children go first because File.delete fails on a non-empty directory. ret keeps any
        // child failure while the loop goes on with the rest.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                ret &= delete(child);
            }
        }
        // file.delete() runs even after a child failed, though a directory that still has content
        // then stays.
        return file.delete() && ret;
    }

    public static boolean copyStream(InputStream in, OutputStream out) {
        try {
            // Copies in 8 KB chunks until read returns -1. A 20,000-byte stream takes reads of
            // 8192, 8192 and 3616 bytes.
            byte[] buff = new byte[8192];
            int readSize;
            while ((readSize = in.read(buff)) != -1) {
                out.write(buff, 0, readSize);
            }
            // Neither stream is closed here; the caller owns both.
            out.flush();
            return true;
        } catch (Throwable t) {
            // Errors are printed and reported as false rather than thrown.
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Copies an asset to dstPath and stamps it with mtime (when positive), so later starts can
     * compare it with the engine meta data.
     *
     * @return 0 on success, a negative value when the copy fails
     * @throws IllegalArgumentException when the asset cannot be opened
     */
    public static int copyFromAsset(Context context, String assetPath, String dstPath, long mtime) {
        if (context == null || isEmptyString(assetPath) || isEmptyString(dstPath)) {
            throw new IllegalArgumentException("Invalid parameter.");
        }
        InputStream in;
        try {
            in = context.getAssets().open(assetPath);
        } catch (Throwable t) {
            // An asset that cannot be opened throws with the cause chained, unlike copy failures,
            // which return codes.
            throw new IllegalArgumentException("Cannot open asset " + assetPath, t);
        }
        OutputStream out = null;
        File dst = new File(dstPath);
        try {
            File dir = dst.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                // -11 means the parent directory could not be created; the asset stream is still
                // closed by finally.
                return -11;
            }
            out = new FileOutputStream(dst);
            if (!copyStream(in, out)) {
                // -252 marks a failed stream copy, while -1 covers any other exception, such as
                // failing to open dst.
                return -252;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        } finally {
            close(in);
            close(out);
        }
        // Stamping runs after both streams are closed. A failed setLastModified turns an otherwise
        // complete copy into -1, and mtime of 0 or less skips it.
        if (mtime > 0 && !dst.setLastModified(mtime)) {
            return -1;
        }
        return 0;
    }

    /**
     * Unzips an asset archive into the engine working directory.
     *
     * @return 0 on success, -1 otherwise
     */
    public static int extractFromAsset(Context context, String zipAssetPath) {
        String dir = SDKContext.getWorkingDirectory(context);
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(context.getAssets().open(zipAssetPath));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // Entry names resolve under the working directory, so "db/x.bin" becomes
                // dir/db/x.bin.
                File file = new File(dir, ze.getName());
                if (ze.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // File entries may arrive without their directory entries, so the parent is
                // created first. If that fails, FileOutputStream throws and the method returns -1.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // copyStream stops at the end of the current entry, because ZipInputStream
                    // reads -1 there.
                    if (!copyStream(zis, out)) {
                        return -1;
                    }
                } finally {
                    close(out);
                }
            }
            return 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        } finally {
            close(zis);
        }
    }

    /**
     * @return 1 on Wi-Fi, 0 on mobile, -1 when not connected or on any other network
     */
    @SuppressWarnings("deprecation")
    public static int getConnectedNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled like no connection.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        // Connected networks of other types, such as Ethernet, also give -1.
        return -1;
    }

    public static long getAvailableInternalSize() {
        // Builds a new StatFs on each call, so the figures are current, in bytes.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static long getTotalInternalSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getAvailableExternalSize() {
        // Measures the primary external storage root, not the app's own external directory.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public static long getTotalExternalSize() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }

    public static String[] getDeviceSupportedABIs(Context context) {
        // The array lists the device's ABIs in order of preference.
        return Build.SUPPORTED_ABIS;
    }

    /**
     * True from Android 10 on, unless the app still runs with legacy external storage.
     */
    public static boolean isScopedStorageRequired(Context context) {
        // The && short-circuits, so isExternalStorageLegacy, which exists from API 29, is only
        // called on Android 10 or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }

    public static boolean checkFileUriAccessPermission(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        // Only read access granted to the caller or this app is checked.
        return context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns a new String object on every call, of len letters and digits.
     */
    public static String randomString(int len) {
        char[] chars = new char[len];
        // Each character is drawn uniformly from the 62 letters and digits. len 0 gives "", and a
        // negative len throws NegativeArraySizeException.
        for (int i = 0; i < len; i++) {
            chars[i] = RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length()));
        }
        return new String(chars);
    }
}
