/*
 * Plain file helpers for quick-app packages: reading text from a file or the app's assets, copying
 * streams to files, deleting trees, and unpacking zip archives. saveStream is the shared write
 * path. copyFile, unzip and MediaFileUtils hand it a stream, and it closes that stream together
 * with the output file once the copy is done.
 */
package io.dcloud.qapp.log;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 快应用文件工具：读文本、写流、删除、解压
 */
public class FileUtils {

    public static void log(String msg) {
        Log.d("FileUtils", String.valueOf(msg));
    }

    /**
     * 读取文本文件；文件不存在且 context 不为空时按 assets 路径读取，失败返回 null
     */
    public static String readFile(String path, Context context) {
        InputStream in = null;
        try {
            // A path that isn't a regular file is read from the assets when a context is given;
            // without a context, the FileInputStream raises the IOException that leads to null.
            File file = new File(path);
            in = file.isFile() || context == null ? new FileInputStream(file) : context.getAssets().open(path);
            return IOUtil.toString(in);
        } catch (IOException e) {
            return null;
        } finally {
            IOUtil.close(in);
        }
    }

    public static void saveStream(InputStream in, File file) throws IOException {
        // Missing parent directories are created first, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } finally {
            // Both streams are closed here, including the caller's input stream, whether or not
            // the copy succeeded.
            IOUtil.close(out);
            IOUtil.close(in);
        }
    }

    /**
     * 删除文件或目录（含子项），返回删除后是否已不存在
     */
    public static boolean delete(String path) {
        deleteFile(new File(path));
        // The result comes from a fresh existence check, since deleteFile ignores the outcome of
        // each delete.
        return !new File(path).exists();
    }

    private static void deleteFile(File file) {
        // listFiles is null for plain files, so the recursion stops there; children go first
        // because a directory is only removed once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * 解压到 dir 目录
     */
    public static void unzip(File zip, String dir) throws IOException {
        // The trailing separator keeps a sibling such as dir2 from passing the prefix test for
        // dir.
        String base = new File(dir).getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(base, entry.getName());
                // Canonical paths resolve .. and links, so an entry like ../x, which would land
                // beside dir, stops the whole unzip; files written before it stay on disk.
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Illegal entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // saveStream creates the parent folders, so files still extract when their
                    // directory entries come later or are absent.
                    saveStream(zipFile.getInputStream(entry), target);
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * 文件后缀（含 "."），没有后缀时返回 ""
     */
    public static String getFileSuffix(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // index > 0 treats a leading dot as part of the name: .nomedia gives "", and a.tar.gz
        // gives .gz.
        return index > 0 ? name.substring(index) : "";
    }

    public static String getFilePath(File file) {
        return file.getAbsolutePath();
    }

    /**
     * 复制文件，返回是否成功
     */
    public static boolean copyFile(File src, File dst) {
        try {
            // Any IOException, including a missing source, turns into false; saveStream closes the
            // input stream.
            saveStream(new FileInputStream(src), dst);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
