package io.dcloud.qapp.cache;

import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.qapp.UriResolver;
import io.dcloud.qapp.log.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class PathResolver {

    private UriResolver host;
    private boolean initialized;
    private File cacheDir;
    private File filesDir;
    private File massDir;
    private File resourceDir;
    private String cachePrefix;
    private String filesPrefix;
    private String massPrefix;
    private String resourcePrefix;
    private static final Pattern PATTERN = Pattern.compile("[0-9a-zA-Z_\\-]+://[0-9a-zA-Z_\\-./%]+");

    public PathResolver(UriResolver host) {
        this.host = host;
    }

    /**
     * On the first call it fetches the four directories and builds canonical prefixes ending in
     * "/". The trailing slash keeps "/data/files2/x" from matching the "/data/files/" prefix. If
     * canonicalisation fails, initialized stays false and the next call tries again.
     */
    private void ensureDirs() {
        if (!initialized) {

            try {
                cacheDir = host.getCacheDir();
                filesDir = host.getFilesDir();
                massDir = host.getMassDir();
                resourceDir = host.getResourceDir();
                cachePrefix = cacheDir.getCanonicalPath() + "/";
                filesPrefix = filesDir.getCanonicalPath() + "/";
                massPrefix = massDir.getCanonicalPath() + "/";
                resourcePrefix = resourceDir.getCanonicalPath() + "/";
                initialized = true;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void checkPath(String path) {
        // Any "..", even inside a name such as "a..b", is rejected before the pattern check.
        if (path.contains("..")) {
            throw new IllegalArgumentException("Illegal path: " + path);
        }
        if (!PATTERN.matcher(path).matches()) {
            throw new IllegalArgumentException("Illegal path: " + path);
        }
    }

    /**
     * 判断是不是内部存储路劲
     *
     * @return true：是，false：否
     */
    public static boolean isInternalWritable(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Only cache, files and mass count; resource and tmp paths return false.
            if (path.startsWith("internal://cache/") ||
                    path.startsWith("internal://files/") ||
                    path.startsWith("internal://mass/")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断是不是内部存储路劲
     */
    public static boolean isInternalStorage(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Accepts exactly the same three prefixes as isInternalWritable.
            if (path.startsWith("internal://cache/") ||
                    path.startsWith("internal://files/") ||
                    path.startsWith("internal://mass/")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resource 路劲格式  internal://resource/*
     */
    public static boolean isResourcePath(String path) {
        if (!TextUtils.isEmpty(path)) {
            return path.startsWith("internal://resource/");
        }

        return false;
    }

    /**
     * Resource 路劲格式  internal://resource/*
     */
    public static String toResourceName(String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("internal://resource/")) {
            return path.replace("internal://resource/", "");
        }

        return null;
    }

    public String uriToInternalPath(Uri uri) {
        if (uri == null) {
            return null;
        } else if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return toInternalPath(file);
        } else if ("content".equals(uri.getScheme())) {
            String internalPath = "internal://tmp/" + UUID.randomUUID().toString();
            PathCache.putTempPath(host.getAppId(), internalPath, uri.toString());
            return internalPath;
        } else {
            // Other schemes, for example an http URL, are returned unchanged.
            return uri.toString();
        }
    }


    /**
     * Unlike toInternalPath, this always produces a tmp name, even for files inside the app
     * directories, and returns null instead of throwing when canonicalisation fails.
     */
    public String toTempPath(File file) {
        ensureDirs();
        if (file != null) {
            try {
                String path = file.getCanonicalPath();
                String fileUrl = "file://" + path;
                String internalPath = "internal://tmp/" + UUID.randomUUID().toString() + FileUtils.getFileSuffix(new File(path));
                PathCache.putTempPath(host.getAppId(), internalPath, fileUrl);
                return internalPath;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    //  internal://xxx
    public String toInternalPath(File file) {
        ensureDirs();

        try {
            if (file != null) {
                String path = file.getCanonicalPath();
                // A doubled external-storage root is collapsed:
                // "/storage/emulated/0/storage/emulated/0/DCIM/a.jpg" becomes
                // "/storage/emulated/0/DCIM/a.jpg".
                if (path.startsWith("/storage/emulated/0/storage/emulated/0/")) {
                    path = path.substring("/storage/emulated/0".length(), path.length());
                }

                if (path.startsWith(cachePrefix)) {
                    return "internal://cache/" + path.substring(cachePrefix.length());
                } else if (path.startsWith(filesPrefix)) {
                    return "internal://files/" + path.substring(filesPrefix.length());
                } else if (path.startsWith(massPrefix)) {
                    return "internal://mass/" + path.substring(massPrefix.length());
                } else if (path.startsWith(resourcePrefix)) {
                    return "internal://resource/" + path.substring(resourcePrefix.length());
                } else {
                    // 不在应用目录下的文件，映射为临时路径
                    String fileUrl = "file://" + path;
                    String internalPath = "internal://tmp/" + UUID.randomUUID().toString() + FileUtils.getFileSuffix(new File(path));
                    PathCache.putTempPath(host.getAppId(), internalPath, fileUrl);
                    return internalPath;
                }
            } else {
                return null;
            }
        } catch (IOException e) {
            // A failed getCanonicalPath is rethrown unchecked, so callers see
            // IllegalArgumentException rather than IOException.
            throw new IllegalArgumentException(e);
        }
    }

    public File toFile(String path) {
        ensureDirs();
        // Throws IllegalArgumentException for any string that fails the pattern, so only
        // scheme-style paths get past this point.
        checkPath(path);
        // A path starting with "/" falls through to the final return and yields null.
        if (path.startsWith("/")) {

        } else if (path.startsWith("internal://cache/")) {
            return new File(cacheDir, path.substring("internal://cache/".length()));
        } else if (path.startsWith("internal://files/")) {
            return new File(filesDir, path.substring("internal://files/".length()));
        } else if (path.startsWith("internal://mass/")) {
            return new File(massDir, path.substring("internal://mass/".length()));
        } else if (path.startsWith("internal://resource/")) {
            return new File(resourceDir, path.substring("internal://resource/".length()));
        } else if (path.startsWith("internal://tmp/")) {
            String fileUrl = PathCache.getTempPath(host.getAppId(), path);
            if (fileUrl != null && fileUrl.startsWith("file://")) {
                return new File(Uri.parse(fileUrl).getPath());
            }
        }
        return null;
    }

    /**
     * Static, so every PathResolver in the process shares it. It maps appId to a map of tmp path
     * to original URL, and nothing in this class removes entries.
     */
    private static class PathCache {
        private static Map<String, Map<String, String>> cacheMap = new HashMap<>();
        private static Map<String, List<String>> listMap = new HashMap<>();

        static String getTempPath(String appId, String tmpPath) {
            // Returns null for an empty tmp path, an unknown app or an unknown tmp path.
            if (cacheMap != null && !TextUtils.isEmpty(tmpPath) && !cacheMap.isEmpty() && cacheMap.containsKey(appId)) {
                Map<String, String> tmpbMap = cacheMap.get(appId);
                if (tmpbMap != null && !tmpbMap.isEmpty() && tmpbMap.containsKey(tmpPath)) {
                    return tmpbMap.get(tmpPath);
                }
            }
            return null;
        }

        static void putTempPath(String appId, String tmpPath, String originPath) {
            // If any argument is empty, nothing is stored. The caller still returns the tmp name,
            // but toFile will not resolve it.
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(tmpPath) && !TextUtils.isEmpty(originPath)) {
                Map<String, String> tmpbMap = cacheMap.get(appId);
                if (tmpbMap == null) {
                    tmpbMap = new HashMap<>();
                    cacheMap.put(appId, tmpbMap);
                }

                // A repeated tmp path overwrites the earlier mapping; with UUID-based names a
                // repeat is not expected.
                tmpbMap.put(tmpPath, originPath);
            }
        }


    }
}
