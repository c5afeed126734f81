/*
 * Swaps the primary stream host prefix for a mirror prefix and tells whether a URL targets the
 * primary host. Both prefixes are fixed strings.
 */
package io.dcloud.qapp.log;

public final class StreamUrlRewriter {
    public static String replaceStreamHost(String streamUrl) {
        final String host = getPrimaryHost();
        String mirrorHost = getMirrorHost();
        streamUrl = streamUrl.replace(host, mirrorHost);
        return streamUrl;
    }

    private static String getPrimaryHost() {
        return "http://stream.example/";
    }

    private static String getMirrorHost() {
        return "http://stream-mirror.example/";
    }

    /**
     * The mirror check runs first, so a URL containing both hosts counts as not primary.
     */
    public static boolean isPrimaryStreamUrl(String streamUrl) {
        final String mirrorHost = getMirrorHost();
        if (streamUrl.contains(mirrorHost)) {
            return false;
        }
        final String primaryHost = getPrimaryHost();
        return streamUrl.contains(primaryHost);
    }
}
