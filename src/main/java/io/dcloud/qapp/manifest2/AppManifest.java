/*
 * Holds an application's manifest (name, package, version, config, window display and router page
 * table), built either through Builder or from a parsed JSON object. It answers lookups that map
 * page keys, declared route paths, component script paths and http(s) URLs to page keys and script
 * files. Most lookups read the router's page map, where each key names a page directory whose
 * script is the component name plus ".js"; findPageConfig reads the display's page map instead.
 * The JSON constructor also derives homePage from the router entry and collects share keys from
 * feature params. Launch-source details are added later from an Intent by readSourceFromIntent,
 * and toMap exports them along with the other fields.
 */
package io.dcloud.qapp.manifest2;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.AppInterface;
import io.dcloud.qapp.manifest.AppConfig;
import io.dcloud.qapp.manifest.EntryConfig;
import io.dcloud.qapp.manifest.PageConfig;
import io.dcloud.qapp.manifest.PageRoute;
import io.dcloud.qapp.manifest.UrlFilter;
import io.dcloud.qapp.manifest.WindowConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManifest implements AppInterface{
    private String appName;
    private String packageName;
    private String icon;
    private String versionName;
    private int versionCode;
    private int minPlatformVersion;
    private AppConfig config;
    private WindowConfig display;
    private EntryConfig router;
    /**
     * Prefix for the results of resolvePagePath; it is joined directly to the page key with no
     * separator added in between.
     */
    private String basePath;
    private List<PageRoute> features;
    private String homePage;
    /**
     * No constructor fills this field; only setState assigns it.
     */
    private AppFileLocator state;

    /**
     * Static, so one value is shared by all instances; getUserAgent builds it on its first call.
     */
    private static String userAgent;
    /**
     * Stays null unless a feature's params or the Builder supply share keys.
     */
    private Map<String,String> thirdPartyKeys = null;

    /**
     * Set only by readSourceFromIntent; while it is null, toMap leaves out the source entry.
     */
    private SourceInfo source;

    /**
     * Collects field values for the AppManifest(Builder) constructor. No setter validates its
     * input, and the builder has no field for state or source, so both start null on a built
     * manifest.
     */
    public static class Builder{
        private String appName;
        private String packageName;
        private String icon;
        private String versionName;
        private int versionCode;
        private int minPlatformVersion;
        private AppConfig config;
        private WindowConfig display;
        private EntryConfig router;
        private List<PageRoute> features;
        private String homePage;
        private String basePath;
        private Map<String,String> thirdPartyKeys;

        public Builder setPackageName(String packageName){
            this.packageName=packageName;
            return this;
        }

        public Builder setAppName(String appName){
            this.appName=appName;
            return this;
        }

        public Builder setIcon(String icon){
            this.icon=icon;
            return this;
        }

        public Builder setVersionName(String versionName){
            this.versionName=versionName;
            return this;
        }

        public Builder setVersionCode(int versionCode){
            this.versionCode=versionCode;
            return this;
        }

        public Builder setRouter(EntryConfig router){
            this.router=router;
            return this;
        }

        public Builder setDisplay(WindowConfig display){
            this.display=display;
            return this;
        }

        public Builder setMinPlatformVersion(int minPlatformVersion){
            this.minPlatformVersion=minPlatformVersion;
            return this;
        }

        public Builder setConfig(AppConfig config){
            this.config=config;
            return this;
        }

        public Builder setFeatures(List<PageRoute> features){
            this.features=features;
            return this;
        }

        public Builder setThirdPartyKeys(Map<String,String> thirdPartyKeys){
            this.thirdPartyKeys=thirdPartyKeys;
            return this;
        }

        public Builder setHomePage(String homePage){
            this.homePage=homePage;
            return this;
        }

        public Builder setBasePath(String basePath){
            this.basePath=basePath;
            return this;
        }

        public String getPackageName(){
            return packageName;
        }

        public String getAppName(){
            return appName;
        }

        public String getIcon(){
            return icon;
        }

        public String getVersionName(){
            return versionName;
        }

        public int getVersionCode(){
            return versionCode;
        }

        public EntryConfig getRouter(){
            return router;
        }

        public WindowConfig getDisplay(){
            return display;
        }

        public int getMinPlatformVersion(){
            return minPlatformVersion;
        }

        public AppConfig getConfig(){
            return config;
        }

        public List<PageRoute> getFeatures(){
            return features;
        }

        public Map<String,String> getThirdPartyKeys(){
            return thirdPartyKeys;
        }

        public String getHomePage(){
            return homePage;
        }

        public String getBasePath() {
            return basePath;
        }

        /**
         * The features list and key map are handed over by reference, so later changes made
         * through the caller's references also show up in the built manifest.
         */
        public AppManifest build() {
            return new AppManifest(this);
        }
    }

    /**
     * Leaves every field at its Java default, so router and display are null and any lookup that
     * reaches them returns null.
     */
    public AppManifest(){

    }

    /**
     * A null builder gives the same empty manifest as the no-argument constructor.
     */
    public AppManifest(Builder builder){
        if(builder!=null){
            this.packageName=builder.getPackageName();
            this.appName=builder.getAppName();
            this.icon=builder.getIcon();
            this.versionName=builder.getVersionName();
            this.versionCode=builder.getVersionCode();
            this.minPlatformVersion=builder.getMinPlatformVersion();
            this.features=builder.getFeatures();
            this.thirdPartyKeys=builder.getThirdPartyKeys();
            this.config=builder.getConfig();
            this.router=builder.getRouter();
            this.display=builder.getDisplay();
            this.homePage=builder.getHomePage();
            this.basePath=builder.getBasePath();
        }
    }

    /**
     * Reads scalar fields with optString and optInt, so a missing key gives an empty string or 0
     * instead of an exception. A null json leaves every field at its default.
     */
    public AppManifest(JSONObject json){
        if(json!=null){
            this.packageName=json.optString("package");
            this.appName=json.optString("name");
            this.icon=json.optString("icon");
            this.versionName=json.optString("versionName");
            this.versionCode=json.optInt("versionCode");
            this.minPlatformVersion=json.optInt("minPlatformVersion");
            // The features list is created whenever the key is present and not JSON null, so it
            // can end up empty. Entries that PageRoute.fromJson turns into null are skipped.
            if(json.has("features")&&!json.isNull("features")){
                this.features=new ArrayList<>();
                JSONArray array=json.optJSONArray("features");
                if(array!=null&&array.length()>0){
                    for(int i=0;i<array.length();i++){
                        PageRoute pageRoute=PageRoute.fromJson(array.optJSONObject(i));
                        if(pageRoute!=null){
                            this.features.add(pageRoute);
                            // the first third-party share key found in a feature's params is kept
                            if(pageRoute.getParams()!=null){
                                // Only one key is taken per feature, with qqKey before wxKey and
                                // wxKey before sinaKey. A later feature carrying the same key name
                                // overwrites the earlier value. For example, params {wxKey: a,
                                // sinaKey: b} store only wxKey = a.
                                String key=null;
                                if(pageRoute.getParams().containsKey("qqKey")){
                                    key="qqKey";
                                } else if(pageRoute.getParams().containsKey("wxKey")){
                                    key="wxKey";
                                } else if(pageRoute.getParams().containsKey("sinaKey")){
                                    key="sinaKey";
                                }
                                if(key!=null){
                                    if(this.thirdPartyKeys==null){
                                        this.thirdPartyKeys=new HashMap<>();
                                    }
                                    this.thirdPartyKeys.put(key,pageRoute.getParams().get(key));
                                }
                            }
                        }
                    }
                }
            }
            // Each section is parsed only when it is present and not JSON null; otherwise it stays
            // null, which the lookups below treat as having no pages.
            this.config=json.has("config")&&!json.isNull("config")?AppConfig.fromJson(json.optJSONObject("config")):null;
            this.router=json.has("router")&&!json.isNull("router")?EntryConfig.fromJson(json.optJSONObject("router")):null;
            this.display=json.has("display")&&!json.isNull("display")?WindowConfig.fromJson(json.optJSONObject("display")):null;

            // homePage is the router's entry, with an empty entry turned into null; without a
            // router, homePage is null as well.
            String entry=null;
            if(this.router!=null){
                entry=this.router.getEntry();
                if(TextUtils.isEmpty(entry)){
                    entry=null;
                }
            }
            homePage=entry;
        }
    }

    /**
     * Throws JSONException when body does not parse as a JSON object.
     */
    public AppManifest(String body) throws JSONException {
        this(new JSONObject(body));
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public String getHomePage(){
        return homePage;
    }

    @Override
    public String getAppName(){
        return appName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public WindowConfig getDisplay() {
        return display;
    }

    public int getMinPlatformVersion() {
        return minPlatformVersion;
    }

    public AppConfig getConfig() {
        return config;
    }

    @Override
    public AppFileLocator getState() {
        return state;
    }

    public void setState(AppFileLocator state) {
        this.state = state;
    }

    @Override
    public String getUserAgent(){
        if(userAgent==null){
            userAgent=new StringBuilder(packageName).append("/").
                    append(versionName).toString();
        }
        return userAgent;
    }

    /**
     * Maps a route given in one of four forms to its page key. It checks for a direct key match
     * first, then for each page in map iteration order compares the declared path, /key and
     * /key/component.js. With key Home, declared path /home and component index, the inputs Home,
     * /home, /Home and /Home/index.js all return Home. The two /key forms need a non-empty
     * component; the declared-path match does not. Returns null on empty input, when there is no
     * router, or when nothing matches.
     */
    public String findPageName(String routePath) {
        if (TextUtils.isEmpty(routePath) || router == null) {
            return null;
        }
        HashMap<String, PageConfig> pages = router.getPages();
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        if (pages.containsKey(routePath)) {
            return routePath;
        }
        for (String key : pages.keySet()) {
            PageConfig cfg = pages.get(key);
            if (cfg == null) {
                continue;
            }
            if (routePath.equals(cfg.getPath())) {
                return key;
            }
            String component = cfg.getComponent();
            if (TextUtils.isEmpty(component)) {
                continue;
            }
            if ((File.separator + key).equals(routePath)) {
                return key;
            }
            if ((File.separator + key + File.separator + component + ".js").equals(routePath)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Turns a page key, a declared path or /key into the script path basePath + key + separator +
     * component + ".js". A path that names an existing regular file is returned unchanged. For
     * example, basePath /data/app/, key Home, component index and input /home give
     * /data/app/Home/index.js.
     */
    public String resolvePagePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if(file.exists()&&file.isFile()){
            return path;
        }
        if (router == null) {
            return null;
        }
        HashMap<String, PageConfig> pages = router.getPages();
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        // A direct key match skips the empty-component check that the loop below applies.
        if (pages.containsKey(path)) {
            PageConfig cfg = pages.get(path);
            return basePath + path + File.separator + cfg.getComponent() + ".js";
        }
        for (String key : pages.keySet()) {
            PageConfig cfg = pages.get(key);
            if (cfg == null) {
                continue;
            }
            String routePath = cfg.getPath();
            String component = cfg.getComponent();
            if (TextUtils.isEmpty(component)) {
                continue;
            }
            String componentPath = component + ".js";
            if (path.equals(routePath) || path.equals(File.separator + key)) {
                return basePath + key + File.separator + componentPath;
            }
        }
        return null;
    }

    /**
     * Uses the same matching as resolvePagePath, but roots the result at the separator instead of
     * at basePath: key Home with component index gives /Home/index.js.
     */
    public String resolveRelativePagePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if(file.exists()&&file.isFile()){
            return path;
        }
        if (router == null) {
            return null;
        }
        HashMap<String, PageConfig> pages = router.getPages();
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        if (pages.containsKey(path)) {
            PageConfig cfg = pages.get(path);
            return File.separator + path + File.separator + cfg.getComponent() + ".js";
        }
        for (String key : pages.keySet()) {
            PageConfig cfg = pages.get(key);
            if (cfg == null) {
                continue;
            }
            String routePath = cfg.getPath();
            String component = cfg.getComponent();
            if (TextUtils.isEmpty(component)) {
                continue;
            }
            String componentPath = component + ".js";
            if (path.equals(routePath) || path.equals(File.separator + key)) {
                return File.separator + key + File.separator + componentPath;
            }
        }
        return null;
    }

    /**
     * Returns the page directory as the key followed by the separator, so Home, /Home or a
     * matching declared path all give Home/. Unlike the two script resolvers, it needs no
     * component. A path that names an existing file is still returned unchanged.
     */
    public String resolvePageDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if(file.exists()&&file.isFile()){
            return path;
        }
        if (router == null) {
            return null;
        }
        HashMap<String, PageConfig> pages = router.getPages();
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        if (pages.containsKey(path)) {
            PageConfig cfg = pages.get(path);
            return path + File.separator;
        }
        for (String key : pages.keySet()) {
            PageConfig cfg = pages.get(key);
            if (cfg == null) {
                continue;
            }
            String routePath = cfg.getPath();
            if (path.equals(routePath) || path.equals(File.separator + key)) {
                return key + File.separator;
            }
        }
        return null;
    }

    /**
     * Converts a key or a declared path into the /key form that the other lookups accept. A key
     * match needs no component, but a declared-path match on a page without a component is skipped
     * and the search moves on to later pages. For example, declared path /home on key Home gives
     * /Home.
     */
    public String resolveRoutePath(String path) {
        if (TextUtils.isEmpty(path) || router == null) {
            return null;
        }
        HashMap<String, PageConfig> pages = router.getPages();
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        if (pages.containsKey(path)) {
            return File.separator + path;
        }
        for (String key : pages.keySet()) {
            PageConfig cfg = pages.get(key);
            if (cfg == null) {
                continue;
            }
            String routePath = cfg.getPath();
            if (!path.equals(routePath)) {
                continue;
            }
            if (!TextUtils.isEmpty(cfg.getComponent())) {
                return File.separator + key;
            }
        }
        return null;
    }

    /**
     * Finds the first page, in map iteration order, whose filter named view has a pattern matching
     * the whole URL, and returns /key for that page. Only http and https URLs are tried. Any
     * exception thrown while parsing or matching is printed and turns into a null result.
     */
    public String matchViewUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!("http".equals(scheme) || "https".equals(scheme))) {
                return null;
            }
            if (router == null) {
                return null;
            }
            HashMap<String, PageConfig> pages = router.getPages();
            if (pages == null || pages.isEmpty()) {
                return null;
            }
            for (String key : pages.keySet()) {
                PageConfig cfg = pages.get(key);
                if (cfg == null) {
                    continue;
                }
                HashMap<String, UrlFilter> filters = cfg.getFilters();
                if (filters == null || filters.isEmpty()) {
                    continue;
                }
                for (String name : filters.keySet()) {
                    if (!"view".equals(name)) {
                        continue;
                    }
                    UrlFilter filter = filters.get(name);
                    // Filters without a compiled pattern are passed over, and a match on a page
                    // whose component is empty is ignored so the search continues.
                    if (filter.getPattern() != null) {
                        if (filter.getPattern().matcher(url).matches()) {
                            String component = cfg.getComponent();
                            if (!TextUtils.isEmpty(component)) {
                                return File.separator + key;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Looks the route up in the display's own page map, not the router's. When the key is absent
     * or maps to null, it falls back to the display-wide settings from toPageConfig. It returns
     * null only for empty input or when there is no display.
     */
    public PageConfig findPageConfig(String routePath) {
        if (TextUtils.isEmpty(routePath) || display == null) {
            return null;
        }
        PageConfig cfg = null;
        HashMap<String, PageConfig> pages = display.getPages();
        if (pages != null && !pages.isEmpty()) {
            if (pages.containsKey(routePath)) {
                cfg = pages.get(routePath);
            }
        }
        if (cfg == null) {
            cfg = display.toPageConfig();
        }
        return cfg;
    }

    /**
     * Builds the plain map handed to callers: name, versionName and versionCode always; logLevel
     * only when a config exists; and source, with a nested extra map, only after
     * readSourceFromIntent has recorded a source.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String,Object> data=new HashMap<>();
        data.put("name",appName);
        data.put("versionName",versionName);
        data.put("versionCode",versionCode);
        if(config!=null){
            data.put("logLevel",config.getLogLevel());
        }
        if(source!=null){
            HashMap<String,Object> sourceData=new HashMap<>();
            sourceData.put("packageName",source.getPackageName());
            sourceData.put("type",source.getType());
            if(source.getExtra()!=null){
                SourceExtra extra=source.getExtra();
                HashMap<String,Object> extraData=new HashMap<>();
                extraData.put("scene",extra.getScene());
                extraData.put("original",extra.getOriginal());
                sourceData.put("extra",extraData);
            }
            data.put("source",sourceData);
        }
        return data;
    }

    /**
     * A source is recorded only when the Intent carries the package extra, and it then replaces
     * any earlier source. The type is optional. The scene and original extras are read only when
     * the type equals shortcut, so any other type leaves extra null.
     */
    public void readSourceFromIntent(Intent data){
        if(data!=null&&data.hasExtra("__source_pn__")){
            source=new SourceInfo();
            source.setPackageName(data.getStringExtra("__source_pn__"));
            if(data.hasExtra("__source_type__")){
                source.setType(data.getStringExtra("__source_type__"));
                if("shortcut".equals(source.getType())){
                    SourceExtra extra=null;
                    if(data.hasExtra("__source_extra_scene__")){
                        extra=new SourceExtra();
                        extra.setScene(data.getStringExtra("__source_extra_scene__"));
                    }
                    if(data.hasExtra("__source_extra_original__")){
                        // The extra holder is created lazily, so it stays null when neither the
                        // scene nor the original extra is present.
                        if(extra==null){
                            extra=new SourceExtra();
                        }
                        extra.setOriginal(data.getStringExtra("__source_extra_original__"));
                    }
                    source.setExtra(extra);
                }
            }
        }
    }

    /**
     * Plain holder for where the app was launched from; readSourceFromIntent fills it and toMap
     * reads it.
     */
    public static class SourceInfo{
        private String packageName;
        private String type;
        private SourceExtra extra;

        public String getPackageName(){
            return packageName;
        }

        public void setPackageName(String packageName){
            this.packageName=packageName;
        }

        public String getType(){
            return type;
        }

        public void setType(String type){
            this.type=type;
        }

        public SourceExtra getExtra(){
            return extra;
        }

        public void setExtra(SourceExtra extra){
            this.extra=extra;
        }
    }

    /**
     * Scene and original of a shortcut launch; either one may be null when its Intent extra was
     * absent.
     */
    public static class SourceExtra{
        private String scene;
        private String original;

        public String getScene(){
            return scene;
        }

        public void setScene(String scene){
            this.scene=scene;
        }

        public String getOriginal(){
            return original;
        }

        public void setOriginal(String original){
            this.original=original;
        }
    }
}
