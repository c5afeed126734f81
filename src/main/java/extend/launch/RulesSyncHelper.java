/*
 * Reports the version string of each locally held rule set (QR code, URL to app id, search engine,
 * favorite, image recognition) to the base service and applies whatever newer rule data comes
 * back. collectAndSyncRules reads each version from its store or manager, and requestRules sends
 * them as one JSON query parameter. It then routes each section of the reply: three go to
 * RulesManager, and favorite and image go to local helpers that update their manager in memory and
 * on disk. Every failure is caught and printed, so a caller never sees an exception.
 */
package extend.launch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import extend.assist.FavoriteManager;
import extend.assist.PictureRecognitionManager;
import extend.bean.VersionInfo;
import extend.net.bean.PictureRecognitionResponse;

import io.dcloud.appstream.rules.RulesManager;
import io.dcloud.appstream.qrcode.QrCodeHandler;
import io.dcloud.appstream.qrcode.rule.RuleSet;
import io.dcloud.appstream.searchrules.SearchRuleManager;
import io.dcloud.appstream.searchrules.model.SearchResult;
import io.dcloud.appstream.urlrules.UrlRuleManager;
import io.dcloud.appstream.urlrules.model.Url2AppIdRule;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;

import java.net.URLEncoder;

import org.json.JSONObject;

public class RulesSyncHelper {

    /**
     * Each missing store or rule set becomes a null pair rather than an error, so a device with no
     * cached rules of a kind simply reports nothing for that key.
     */
    public static void collectAndSyncRules(Context context) {
        QrCodeHandler qrCodeStore = RulesManager.getInstance(context).getQrCodeStore();
        RuleSet qrcodeRule = qrCodeStore != null ? qrCodeStore.getRuleSet() : null;
        // A pair holds the JSON key sent to and expected back from the server, plus the local
        // version; the same key names are matched again in requestRules.
        Pair<String, String> qrcodeRules = qrcodeRule != null ? new Pair<>("qrcode", qrcodeRule.getVersion()) : null;
        UrlRuleManager url2AppIdStore = RulesManager.getInstance(context).getUrl2AppIdStore();
        Url2AppIdRule urlRule = url2AppIdStore != null ? url2AppIdStore.getRules() : null;
        Pair<String, String> urlRules = urlRule != null ? new Pair<>("url", urlRule.getVersion()) : null;

        SearchRuleManager searchEngineStore = RulesManager.getInstance(context).getSearchEngineStore();
        SearchResult searchRule = searchEngineStore != null ? searchEngineStore.getRules() : null;
        Pair<String, String> searchRules = searchRule != null ? new Pair<>("search", searchRule.getVersion()) : null;

        VersionInfo favoriteVersionInfo = FavoriteManager.getInstance(context).getFavorite();
        Pair<String, String> favoriteRules = favoriteVersionInfo != null ? new Pair<>("favorite", favoriteVersionInfo.getVersion()) : null;

        PictureRecognitionResponse response = PictureRecognitionManager.getInstance(context).getResponse();
        Pair<String, String> imageRules = (response != null) ? new Pair<>("image", response.getVersion()) : null;

        requestRules(context, qrcodeRules, urlRules, searchRules, favoriteRules, imageRules);
    }

    /**
     * The varargs array is never empty when called from collectAndSyncRules, but single entries
     * may be null and are skipped, so the JSON carries only known versions. The HTTP call returns
     * the body directly, and the reply is parsed and applied in this same call.
     */
    private static void requestRules(Context context, Pair<String, String>... versions){
        try {
            if (versions != null && versions.length > 0) {
                JSONObject json = new JSONObject();
                for (Pair<String, String> version : versions) {
                    if (version != null) {
                        json.put(version.first, version.second);
                    }
                }

                // The JSON is URL-encoded to fit in the query string: {"qrcode":"3"} becomes
                // %7B%22qrcode%22%3A%223%22%7D. Even with every pair null, "{}" encodes to
                // "%7B%7D", which is not empty, so the request is still sent.
                String encodeStr = URLEncoder.encode(json.toString(), "utf-8");
                if (!TextUtils.isEmpty(encodeStr)) {
                    byte[] data = NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL()
                            + "check/update/rules?qapp=1&versions="
                            + encodeStr);
                    if (data != null && data.length > 0) {
                        String resultStr = new String(data);
                        if (!TextUtils.isEmpty(resultStr)) {
                            // Only keys present in the reply are applied, so a section the server
                            // leaves out keeps its local data; a key whose value is not an object
                            // passes null on to its handler.
                            JSONObject rulesJson = new JSONObject(resultStr);
                            if (rulesJson.has("url")) {
                                RulesManager.getInstance(context).handleUrl2AppIdRule(rulesJson.optJSONObject("url"));
                            }
                            if (rulesJson.has("qrcode")) {
                                RulesManager.getInstance(context).handleQrCodeRule(rulesJson.optJSONObject("qrcode"));
                            }
                            if (rulesJson.has("search")) {
                                RulesManager.getInstance(context).handleSearchEngineRule(rulesJson.optJSONObject("search"));
                            }
                            if (rulesJson.has("favorite")) {
                                applyFavoriteRules(context, rulesJson.optJSONObject("favorite"));
                            }
                            if (rulesJson.has("image")) {
                                applyImageRules(context, rulesJson.optJSONObject("image"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the in-memory favorite and its saved copy are replaced only when the parsed reply has a
     * non-empty data list; an empty list leaves the current favorite untouched.
     */
    private static void applyFavoriteRules(Context context, JSONObject jsonObject) {
        if(jsonObject != null && context != null){
            VersionInfo versionInfo = VersionInfo.fromJson(jsonObject);
            if (versionInfo != null && versionInfo.getDataList() != null && versionInfo.getDataList().size() > 0) {
                FavoriteManager.getInstance(context).setFavorite(versionInfo);
                FavoriteManager.getInstance(context).saveFavorite(versionInfo);
            }
        }
    }

    /**
     * As with favorites, the reply replaces the held response and the disk copy only when it lists
     * at least one service.
     */
    private static void applyImageRules(Context context, JSONObject jsonObject) {
        if(jsonObject != null && context != null){
            PictureRecognitionResponse response = PictureRecognitionResponse.fromJson(jsonObject);
            if (response != null && response.getServices() != null && response.getServices().size() > 0) {
                PictureRecognitionManager.getInstance(context).setResponse(response);
                PictureRecognitionManager.getInstance(context).saveToDisk(response);
            }
        }
    }
}
