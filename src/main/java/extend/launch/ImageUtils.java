/*
 * Adds rotation, and a save that logs IO errors instead of throwing them, to the helpers inherited
 * from MediaFileUtils.
 */
package extend.launch;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.qapp.log.MediaFileUtils;

import java.io.IOException;

/**
 * 图片工具：选取结果的路径、采样解码（见 MediaFileUtils），旋转与保存
 */
public class ImageUtils extends MediaFileUtils {

    /**
     * 顺时针旋转 degrees 度；0 度返回原图
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Any multiple of 360, such as -360 or 720, returns the same object without making a copy.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 按扩展名的格式保存；写失败时只记日志，调用方看文件是否存在
     */
    public static void saveBitmap(Bitmap bitmap, String path, int quality) {
        try {
            saveBitmap(bitmap, path, quality, null);
        } catch (IOException e) {
            Logger.e("ImageUtils", "saveBitmap " + path + ": " + e);
        }
    }
}
