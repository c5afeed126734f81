/*
 * Moves, copies, lists, describes and deletes files addressed by app URIs. Every operation returns
 * a Pair whose first value is a status code (0 for success, 300 for any failure) and whose second
 * is an error message, "Success", a new file URI or a JSON string. Each method first checks the
 * URI with PathResolver, then turns it into a File through the given AppFileLocator. On success a
 * resulting File is mapped back to a URI with AppFileLocator.getUri. The class keeps no state, so
 * calls are independent and may come in any order.
 */
package io.dcloud.qapp.extend.module.storage.file;

import android.util.Pair;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.cache.PathResolver;
import io.dcloud.qapp.log.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileTransfer {
    
    /**
     * Both URIs must pass isInternalStorage, since a move writes at the destination and removes
     * the source. The source must resolve to a non-directory, and a destination that already
     * exists must be written with a trailing "/". On success the second value is the URI of the
     * moved file.
     */
    public static Pair<Integer, String> move(AppFileLocator appFileLocator, String srcUri, String dstUri) {
        Pair<Integer, String> result;
        if (!PathResolver.isInternalStorage(srcUri)) {
            result = new Pair<>(300, "srcUri " + srcUri + " is not writable");
        } else if(!PathResolver.isInternalStorage(dstUri)) {
            result = new Pair<>(300, "dstUri " + dstUri + " is not writable");
        } else {
            File srcFile = appFileLocator.resolveFile(srcUri);
            if(srcUri == null || srcFile == null) {
                result = new Pair<>(300, "can not resolve srcUri " + srcUri);
            } else {
                File dstFile = appFileLocator.resolveFile(dstUri);
                if(dstFile == null) {
                    result = new Pair<>(300, "can not resolve dstUri " + dstUri);
                } else {
                    // Both the URI form and the file itself are checked, so "a/" is refused even
                    // when nothing exists there yet.
                    if(srcUri.endsWith("/") || srcFile.isDirectory()) {
                        result = new Pair<>(300, "srcUri " + srcUri + " can not be a directory");
                    } else {
                        // An existing destination is accepted only when written with a trailing
                        // slash. For example ".../dir/" passes, while ".../dir" fails here even
                        // though it is a directory.
                        if (dstFile.exists() && !dstUri.endsWith("/")) {
                            result = new Pair<>(300, "dstUri " + dstUri + " exists, but is not a directory");
                        } else {
                            if(dstFile.exists() && !dstFile.isDirectory()) {
                                result = new Pair<>(0, "Success");
                            } else {
                                // A missing destination without a trailing slash is the target
                                // path itself; otherwise the source keeps its own name inside it.
                                // Example: moving "a.txt" to a missing ".../dir/x" gives
                                // ".../dir/x".
                                File file = dstFile.exists() || dstUri.endsWith("/") ? new File(dstFile, srcFile.getName()) : dstFile;
                                // Missing folders on the way to the target are created first,
                                // because renameTo and the copy fallback do not create parents.
                                // For example, moving to a missing ".../new/sub/" creates both new
                                // and sub.
                                if(!file.getParentFile().exists()) {
                                    file.getParentFile().mkdirs();
                                }
                                // File.renameTo is tried first as a single rename. It returns
                                // false rather than throwing, for example when source and target
                                // lie on different mounts, and that leads to the copy branch.
                                boolean moveRet = srcFile.renameTo(file);
                                if(!moveRet) {
                                    //重命名失败时先复制，再删除源文件
                                    boolean copyRet = FileUtils.copyFile(srcFile, file);
                                    if(copyRet) {
                                        if(!srcFile.delete()) {

                                        }
                                        // After a successful copy the source delete is attempted,
                                        // and the URI returned is that of the new file.
                                        result = new Pair<>(0, appFileLocator.getUri(file));
                                    } else {
                                        result = new Pair<>(300, "io error");
                                    }
                                } else {
                                    result = new Pair<>(0, appFileLocator.getUri(file));
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unlike move, only the destination is checked with isInternalStorage, so the source may be
     * any URI the locator can resolve. The source file is left in place.
     */
    public static Pair<Integer, String> copy(AppFileLocator appFileLocator, String srcUri, String dstUri) {
        Pair<Integer, String> result;
        if (!PathResolver.isInternalStorage(dstUri)) {
            result = new Pair<>(300, "dstUri " + dstUri + " is not writable");
        } else {
            File srcFile = appFileLocator.resolveFile(srcUri);
            if(srcUri == null || srcFile == null) {
                result = new Pair<>(300, "can not resolve srcUri " + srcUri);
            } else {
                File dstFile = appFileLocator.resolveFile(dstUri);
                if(dstFile == null) {
                    result = new Pair<>(300, "can not resolve dstUri " + dstUri);
                } else {
                    if(srcUri.endsWith("/") || srcFile.isDirectory()) {
                        result = new Pair<>(300, "srcUri " + srcUri + " can not be a directory");
                    } else {
                        if (dstFile.exists() && !dstUri.endsWith("/")) {
                            result = new Pair<>(300, "dstUri " + dstUri + " exists, but is not a directory");
                        } else {
                            if(dstFile.exists() && !dstFile.isDirectory()) {
                                result = new Pair<>(0, "Success");
                            } else {
                                // The copy always lands inside dstFile under the source's name,
                                // even when dstFile is missing and the URI has no trailing slash.
                                // Copying "a.txt" to a missing ".../dir/x" gives
                                // ".../dir/x/a.txt", whereas move would give ".../dir/x".
                                File file = new File(dstFile, srcFile.getName());
                                // mkdirs on the parent creates dstFile itself when it is missing,
                                // as in the ".../dir/x" case above.
                                if(!file.getParentFile().exists()) {
                                    file.getParentFile().mkdirs();
                                }
                                boolean copyRet =  FileUtils.copyFile(srcFile, file);
                                if(copyRet) {
                                    result = new Pair<>(0, appFileLocator.getUri(file));
                                } else {
                                    result = new Pair<>(300, "io error");
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lists the direct entries of a directory as JSON built by FileInfo. The URI must pass
     * isInternalWritable, a different check from the one used by move, copy and delete.
     */
    public static Pair<Integer, String> list(AppFileLocator appFileLocator, String dirUri) {
        Pair<Integer, String> result;
        if (!PathResolver.isInternalWritable(dirUri)) {
            result = new Pair<>(300, "uri " + dirUri + " can not be listed");
        } else {
            File dirFile = appFileLocator.resolveFile(dirUri);
            if(dirFile == null || !dirFile.exists()) {
                result = new Pair<>(300, "can not resolve uri " + dirUri);
            } else {
                File[] files = dirFile.listFiles();
                // listFiles returns null when the path is not a directory or cannot be read, so a
                // plain file URI ends here. An empty directory also gives code 300 with "io error"
                // rather than an empty list.
                if(files == null || files .length <= 0) {
                    result = new Pair<>(300, "io error");
                } else {
                    List<FileInfo> fileInfoList = new ArrayList<>();
                    for(File file: files) {
                        // Entries keep the order listFiles returns them in, which java.io.File
                        // does not guarantee to be sorted.
                        fileInfoList.add(FileInfo.fromFile(appFileLocator, file));
                    }
                    result = new Pair<>(0, FileInfo.toFileListJson(fileInfoList).toString());
                }
            }
        }
        return result;
    }

    /**
     * Returns one FileInfo as JSON text. Like list it uses isInternalWritable, and a URI that
     * resolves to a missing file gives "file does not exists".
     */
    public static Pair<Integer, String> getInfo(AppFileLocator appFileLocator, String uri) {
        Pair<Integer, String> result;
        if (!PathResolver.isInternalWritable(uri)) {
            result = new Pair<>(300, "uri " + uri + " can not be get");
        } else {
            File file = appFileLocator.resolveFile(uri);
            if(file == null) {
                result = new Pair<>(300, "can not resolve uri " + uri);
            } else {
                if (file.exists()) {
                    FileInfo fileInfo = FileInfo.fromFile(appFileLocator, file);
                    result = new Pair<>(0, fileInfo.toJson().toString());
                } else {
                    result = new Pair<>(300, "file does not exists");
                }
            }
        }
        return result;
    }

    /**
     * Deletes one file, then tries to remove its now empty parent folder. The result reflects only
     * the file delete, except that an IOException while reading canonical paths returns "io error"
     * even after the file was removed.
     */
    public static Pair<Integer, String> delete(AppFileLocator appFileLocator, String uri) {
        Pair<Integer, String> result;
        if (!PathResolver.isInternalStorage(uri)) {
            result = new Pair<>(300, "uri " + uri + " is not writable");
        } else {
            File file = appFileLocator.resolveFile(uri);
            if(file == null) {
                result = new Pair<>(300, "can not resolve uri " + uri);
            } else {
                if(uri.endsWith("/") || file.isDirectory()) {
                    result = new Pair<>(300, "uri " + uri + " can not be a directory");
                } else {
                    // The file delete runs before the parent cleanup so that the parent can
                    // already be empty when its own delete is tried. Its outcome is kept and
                    // reported only after the cleanup.
                    boolean deleteRet = file.delete();
                    try {
                        // Canonical paths resolve ".", ".." and symbolic links, so the root
                        // comparison holds however the parent path is spelled.
                        String rootFilesPath = appFileLocator.getFilesDir().getCanonicalPath();
                        String rootCachePath = appFileLocator.getCacheDir().getCanonicalPath();
                        //尝试删除空的上级目录，根目录除外
                        while(true) {
                            File parentFile = file.getParentFile();
                            String canonicalPath = parentFile.getCanonicalPath();
                            // The app's files and cache roots are never removed, even when the
                            // deleted file was their last entry.
                            if (canonicalPath.equals(rootFilesPath) || canonicalPath.equals(rootCachePath)) {
                                break;
                            }
                            // File.delete removes a directory only when it is empty, so a parent
                            // that still holds other entries stops the loop and stays.
                            if(!parentFile.delete()) {
                                break;
                            }
                        }
                    } catch (IOException e) {
                        return new Pair<>(300, "io error");
                    }
                    if(deleteRet) {
                        result = new Pair<>(0, "Success");
                    } else {
                        // A failed delete gives an error pair.
                        result = new Pair<>(300, "io error");
                    }
                }
            }
        }
        return result;
    }
}
