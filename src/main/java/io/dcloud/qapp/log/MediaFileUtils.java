/*
 * Turns picker results into files the runtime can read, and shrinks large images before decoding.
 * getPathFromUri maps a file or content Uri to a real path. When there is no such path,
 * getPathFromIntent copies the data into the cache directory through FileUtils.saveStream.
 * decodeSampledBitmap reads the file twice, first for its bounds and then for the pixels, and
 * saveBitmap writes a bitmap back out in a format picked from the file name.
 */
package io.dcloud.qapp.log;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 媒体文件工具：选取结果的本地路径、按尺寸采样解码、保存位图
 */
public class MediaFileUtils {

    /**
     * uri 对应的本地文件路径：file:// 取其路径，content:// 查媒体库的 _data 列；取不到返回 null
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Other schemes, such as http, have no local file and give null.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        return PlatformUtil.getFilePathFromContentUri(uri, context.getContentResolver());
    }

    /**
     * 没有本地路径的选取结果（文档、云相册等）：把 intent 的数据复制到缓存目录，返回副本路径；失败返回 null
     */
    public static String getPathFromIntent(Context context, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return null;
        }
        try {
            // The SecurityException branch covers a Uri the app has no grant to read.
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // The timestamp keeps copies of successive picks apart; the file has no extension.
            File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
            // saveStream closes in after the copy.
            FileUtils.saveStream(in, copy);
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * 按 2 的幂采样解码，宽高都不小于 reqWidth x reqHeight；解码失败返回 null
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass: only outWidth and outHeight are filled in, and no pixels are allocated.
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        int sampleSize = 1;
        // Doubles while the next halving still meets both minimums: 4000x3000 with 1000x1000 gives
        // 2 (2000x1500), because at 4 the height of 750 falls short.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // A new stream is opened, since the first pass used up the previous one.
        return decodeFile(path, options);
    }

    private static Bitmap decodeFile(String path, BitmapFactory.Options options) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IOUtil.close(in);
        }
    }

    /**
     * 把位图写到 path；format 为 null 时按扩展名选 PNG、WEBP，其余为 JPEG
     */
    public static void saveBitmap(Bitmap bitmap, String path, int quality, Bitmap.CompressFormat format) throws IOException {
        if (format == null) {
            // Locale.US keeps the lowercase conversion stable whatever the device language.
            String name = path.toLowerCase(Locale.US);
            format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        }
        OutputStream out = new FileOutputStream(path);
        try {
            // compress returns false when nothing could be written; quality has no effect for PNG.
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("Bitmap not written: " + path);
            }
        } finally {
            IOUtil.close(out);
        }
    }
}
