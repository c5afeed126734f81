/*
 * Derives file-system names from URLs and paths.
 */
package io.dcloud.qapp.log;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 路径工具
 */
public class PathUtil {

    /**
     * 由 url 生成可作文件名的名称（MD5）
     */
    public static String toSafeName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // Signum 1 reads the digest as positive, and %032x keeps leading zeros, so the name is
            // always 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // The fallback is a decimal hash, which may carry a leading minus.
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * 不含扩展名的文件名，如 /a/b/x.rpk 返回 x
     */
    public static String getDirName(String path) {
        String name = new File(path).getName();
        int index = name.lastIndexOf('.');
        // Only the last extension is removed: x.tar.gz gives x.tar, and a leading dot stays.
        return index > 0 ? name.substring(0, index) : name;
    }
}
