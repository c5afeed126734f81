/*
 * Extracts a quick app zip beneath a base directory and moves it into a folder named after the
 * package declared in its manifest.json. run unzips into a folder named from the zip path, parses
 * the manifest, and uses isInsideDir to check that the package name cannot lead outside the base.
 * It then renames the folder and posts a Pair of the zip path and either the AppManifest or
 * StatusCode.文件解压失败, both with what 1001.
 */
package io.dcloud.qapp.task;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import io.dcloud.qapp.QAppStatus.StatusCode;
import io.dcloud.qapp.log.FileUtils;
import io.dcloud.qapp.log.PathUtil;
import io.dcloud.qapp.manifest2.AppManifest;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class UnpackTask implements Runnable {
    private String zipPath;
    private String baseDir;
    private boolean deleteSource;
    private Handler handler;

    public UnpackTask(String zipPath, String baseDir, boolean deleteSource, Handler handler) {
        this.zipPath = zipPath;
        this.baseDir = baseDir;
        this.deleteSource = deleteSource;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            File zip = new File(zipPath);
            String zipDirName = PathUtil.getDirName(zipPath);
            // baseDir is concatenated directly, so it must end with a separator; otherwise the
            // folder name is glued onto its last segment.
            String dir = baseDir + zipDirName + File.separator;
            // 如果当前已经存在，先删除
            if (new File(dir).exists()) {
                FileUtils.delete(dir);
            }
            FileUtils.unzip(zip, dir);
            if (deleteSource) {
                // 删除原文件
                zip.delete();
            }

            String manifestContetnt = FileUtils.readFile(dir + "manifest.json", null);
            if (!TextUtils.isEmpty(manifestContetnt)) {
                try {
                    AppManifest manifest = new AppManifest(manifestContetnt);
                    if (!TextUtils.isEmpty(manifest.getPackageName())
                            && isInsideDir(baseDir, baseDir + manifest.getPackageName())) {
                        String packageDir = baseDir + manifest.getPackageName() + File.separator;
                        manifest.setBasePath(packageDir);
                        File unpackFile = new File(dir);
                        if (unpackFile.exists()) {
                            // Moves the extracted folder to baseDir plus the package name. If this
                            // rename fails, the failure message below is sent instead.
                            if (unpackFile.renameTo(new File(packageDir))) {
                                // 回调
                                if (handler != null) {
                                    Message msg = Message.obtain();
                                    msg.obj = new Pair<>(zipPath, manifest);
                                    msg.what = 1001;
                                    handler.sendMessage(msg);
                                    return;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 解压、解析Manifest文件或重命名失败
        if (handler != null) {
            Message msg = Message.obtain();
            msg.obj = new Pair<>(zipPath, StatusCode.文件解压失败);
            msg.what = 1001;
            handler.sendMessage(msg);
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(TextUtils.isEmpty(baseDir) ? "." : baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Appending the separator stops /apps2/x from matching base /apps. The length test then
        // excludes the base itself.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix) && target.length() > prefix.length();
    }
}
