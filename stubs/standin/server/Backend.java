// Stand-in for the backend servers' answers: each endpoint the code calls, computed per request from the data files in data/.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * data/catalogue.json holds the categories, stream apps and quick apps (a quick app's name and versions come from
 * the manifest.json of its folder in data/quickapps/); data/rules/ one rule set of each kind; data/store.json the
 * channel+version pairs that passed store review; data/updates.json the newest launcher and WebView engine;
 * data/speech-helper.json the voice-help phrases; data/search-entries.json the search entries. A missing parameter
 * gets 400 and an unknown id 404, both with {"ret":-1,"desc":...}; reports are appended to target/standin-reports.log.
 */
final class Backend {
    private static final String QUICK = "__QUICK_APP__";
    private final File data;

    Backend(File data) {
        this.data = data;
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    Reply answer(String path, Map<String, String> p) throws IOException {
        try {
            switch (path) {
                case "/apps/launcher": return json(launcher(p));
                case "/apps/category": return json(category(app(need(p, "appid")).getIntValue("category")));
                case "/v2/apps/list": return json(list(p));
                case "/v2/apps/detail": return json(detail(p));
                case "/check/update/rules": return json(rules(p));
                case "/check/store": return json(new JSONObject().fluentPut("ret", passed(need(p, "sn"), need(p, "v")) ? 1 : 0));
                case "/check/update/webview": return json(webview(p));
                case "/check/update/app": return json(appUpdate(p));
                case "/speech/helper": return json(new JSONArray().fluentAdd(new JSONObject().fluentPut("data", JSON.parseArray(text(new File(data, "speech-helper.json"))))));
                case "/baidu/aip": return json(semantics(need(p, "text")));
                case "/resource/icon": return new Reply(200, "image/png", png(app(need(p, "appid")).getString("appid")));
                case "/log/search": return report(path, p, "content");
                case "/quickapp/collect/startup": return report(path, p, "package");
                case "/quickapp/apps/detail": return json(quickDetail(need(p, "package")));
                case "/quickapp/check/update": return json(quickUpdate(need(p, "package"), need(p, "version")));
                case "/quickapp/resource/icon": return new Reply(200, "image/png", png(quickApp(need(p, "package")).getString("appid")));
                case "/quickapp/resource/package": return new Reply(200, "application/zip", rpk(quickApp(need(p, "package")).getString("package")));
                case "/uni/search": return json(search(need(p, "query")));
                default: throw new NoSuchElementException("unknown path " + path);
            }
        } catch (IllegalArgumentException e) {
            return error(400, e.getMessage());
        } catch (NoSuchElementException e) {
            return error(404, e.getMessage());
        }
    }

    // --- stream apps ---

    private JSONObject launcher(Map<String, String> p) throws IOException {
        JSONObject layout = catalogue().getJSONObject("launcher");
        List<JSONObject> apps = apps("1".equals(p.get("qapp")));
        JSONArray loose = new JSONArray();
        for (JSONObject app : apps) {
            if (layout.getJSONArray("apps").contains(app.getString("appid"))) {
                loose.add(shortcut(app));
            }
        }
        JSONArray folders = new JSONArray();
        for (Object c : catalogue().getJSONArray("categories")) {
            JSONObject category = (JSONObject) c;
            JSONArray inside = new JSONArray();
            for (JSONObject app : apps) {
                if (app.getIntValue("category") == category.getIntValue("id")) {
                    inside.add(shortcut(app));
                }
            }
            if (!inside.isEmpty()) {
                folders.add(new JSONObject().fluentPut("name", category.getString("name")).fluentPut("apps", inside));
            }
        }
        return new JSONObject().fluentPut("version", layout.getString("version")).fluentPut("up_mode", layout.getString("up_mode"))
                .fluentPut("apps", loose).fluentPut("category", folders);
    }

    private JSONObject shortcut(JSONObject app) throws IOException {
        return new JSONObject().fluentPut("name", app.getString("name")).fluentPut("appid", app.getString("appid"))
                .fluentPut("categoryName", category(app.getIntValue("category")).getString("name"));
    }

    private JSONObject list(Map<String, String> p) throws IOException {
        String c = need(p, "c");
        int page = Integer.parseInt(need(p, "page")), size = Integer.parseInt(need(p, "pageSize"));
        if (page < 1 || size < 1) {
            throw new IllegalArgumentException("page and pageSize start at 1");
        }
        JSONObject category = null;
        for (Object o : catalogue().getJSONArray("categories")) {
            if (c.equals(((JSONObject) o).getString("name")) || c.equals(((JSONObject) o).getString("id"))) {
                category = (JSONObject) o;
            }
        }
        if (category == null) {
            throw new NoSuchElementException("unknown category " + c);
        }
        List<String> installed = Arrays.asList(p.getOrDefault("installedApps", "").split(","));
        List<JSONObject> apps = new ArrayList<>();
        for (JSONObject app : apps("1".equals(p.get("qapp")))) {
            if (app.getIntValue("category") == category.getIntValue("id")
                    && !installed.contains(app.getString("appid").replace(QUICK, ""))) {
                apps.add(app);
            }
        }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(apps.size(), page * size); i++) {
            JSONObject app = apps.get(i);
            items.add(new JSONObject().fluentPut("appid", app.getString("appid")).fluentPut("name", app.getString("name"))
                    .fluentPut("summary", app.getString("summary")).fluentPut("size", app.getLongValue("size"))
                    .fluentPut("version", app.getString("version")).fluentPut("sortindex", String.valueOf(i)));
        }
        return new JSONObject().fluentPut("current_page", page).fluentPut("last_page", Math.max(1, (apps.size() + size - 1) / size))
                .fluentPut("list", items);
    }

    private JSONObject detail(Map<String, String> p) throws IOException {
        JSONArray ids = array(need(p, "appids"));
        JSONArray list = new JSONArray();
        for (JSONObject app : apps(true)) {
            if (ids.contains(app.getString("appid"))) {
                JSONObject category = category(app.getIntValue("category"));
                list.add(new JSONObject().fluentPut("appid", app.getString("appid")).fluentPut("name", app.getString("name"))
                        .fluentPut("category_name", category.getString("name")).fluentPut("category_id", category.getString("id"))
                        .fluentPut("summary", app.getString("summary")).fluentPut("version", app.getString("version"))
                        .fluentPut("url", app.getString("url")));
            }
        }
        return new JSONObject().fluentPut("list", list);
    }

    /** The apps whose names the text names; without any, no "streamapp" (the client then searches the text). */
    private JSONObject semantics(String text) throws IOException {
        JSONArray found = new JSONArray();
        for (JSONObject app : apps(true)) {
            if (text.contains(app.getString("name"))) {
                JSONObject bean = new JSONObject().fluentPut("appid", app.getString("appid")).fluentPut("name", app.getString("name"))
                        .fluentPut("summary", app.getString("summary"));
                if (app.containsKey("url")) {
                    bean.put("parameters", new JSONObject().fluentPut("type", "richurl").fluentPut("richurl", app.getString("url")));
                }
                found.add(bean);
            }
        }
        JSONObject reply = new JSONObject().fluentPut("text", text);
        return found.isEmpty() ? reply : reply.fluentPut("streamapp", found);
    }

    // --- rules, review, updates ---

    /** Each rule set asked for whose data version is newer than the one sent, as a full replacement (ret 1, type 0). */
    private JSONObject rules(Map<String, String> p) throws IOException {
        JSONObject versions = object(need(p, "versions"));
        JSONObject reply = new JSONObject();
        for (String kind : versions.keySet()) {
            File file = new File(data, "rules/" + kind + ".json");
            if (kind.matches("\\w+") && file.isFile()) {
                JSONObject set = JSON.parseObject(text(file));
                if (newer(set.getString("version"), versions.getString(kind))) {
                    reply.put(kind, set.fluentPut("ret", 1).fluentPut("type", 0));
                }
            }
        }
        return reply;
    }

    /** The store-review gate: only the channel+version pairs listed in store.json pass. */
    private boolean passed(String channel, String version) throws IOException {
        for (Object o : read("store.json").getJSONArray("passed")) {
            if (channel.equals(((JSONObject) o).getString("channel")) && version.equals(((JSONObject) o).getString("version"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject webview(Map<String, String> p) throws IOException {
        JSONObject engine = read("updates.json").getJSONObject("webview");
        return newer(engine.getString("version"), need(p, "wv"))
                ? new JSONObject().fluentPut("ret", 1).fluentPut("url", engine.getString("url")).fluentPut("version", engine.getString("version"))
                : new JSONObject().fluentPut("ret", 0);
    }

    private JSONObject appUpdate(Map<String, String> p) throws IOException {
        JSONObject app = read("updates.json").getJSONObject("app");
        if (!app.getString("package").equals(need(p, "appid"))) {
            throw new NoSuchElementException("unknown package " + p.get("appid"));
        }
        if (app.getIntValue("version_code") <= Integer.parseInt(need(p, "vc"))) {
            return new JSONObject().fluentPut("status", 0);
        }
        return new JSONObject().fluentPut("status", 1).fluentPut("url", app.getString("url")).fluentPut("desc", app.getString("desc"))
                .fluentPut("version", app.getString("version")).fluentPut("version_code", app.getIntValue("version_code"));
    }

    // --- quick apps ---

    private JSONObject quickDetail(String pkg) throws IOException {
        JSONObject app = quickApp(pkg);
        JSONObject category = category(app.getIntValue("category"));
        JSONObject info = new JSONObject().fluentPut("package", pkg).fluentPut("name", app.getString("name"))
                .fluentPut("versionName", app.getString("version")).fluentPut("versionCode", app.getIntValue("versionCode"))
                .fluentPut("summary", app.getString("summary")).fluentPut("minPlatformVersion", app.getIntValue("minPlatformVersion"))
                .fluentPut("category", category.getString("name")).fluentPut("category_id", category.getIntValue("id"));
        return new JSONObject().fluentPut("ret", 0).fluentPut("desc", "").fluentPut("app", info);
    }

    private JSONObject quickUpdate(String pkg, String version) throws IOException {
        JSONObject app = quickApp(pkg);
        if (app.getIntValue("versionCode") <= Integer.parseInt(version)) {
            return new JSONObject().fluentPut("ret", 0).fluentPut("status", 0);
        }
        return new JSONObject().fluentPut("ret", 0).fluentPut("status", 1)
                .fluentPut("url", "https://stream.example/quickapp/resource/package?package=" + pkg);
    }

    private JSONObject quickApp(String pkg) throws IOException {
        return app(QUICK + pkg);
    }

    /** The quick app's folder in data/quickapps/, zipped. */
    private byte[] rpk(String pkg) throws IOException {
        Path dir = new File(data, "quickapps/" + pkg).toPath();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // --- search and reports ---

    private JSONObject search(String query) throws IOException {
        JSONArray found = new JSONArray();
        for (Object o : JSON.parseArray(text(new File(data, "search-entries.json")))) {
            JSONObject entry = (JSONObject) o;
            for (String field : new String[] {"name", "title", "summary"}) {
                if (entry.getString(field) != null && entry.getString(field).toLowerCase().contains(query.trim().toLowerCase())) {
                    found.add(entry);
                    break;
                }
            }
        }
        return new JSONObject().fluentPut("ret", 0).fluentPut("desc", "").fluentPut("query", query).fluentPut("data", found);
    }

    private Reply report(String path, Map<String, String> p, String required) throws IOException {
        need(p, required);
        new File("target").mkdirs();
        synchronized (Backend.class) {
            try (Writer log = new FileWriter("target/standin-reports.log", true)) {
                log.write(new JSONObject().fluentPut("path", path).fluentPut("params", p).toJSONString() + "\n");
            }
        }
        return json(new JSONObject().fluentPut("ret", 0));
    }

    // --- data ---

    private JSONObject catalogue() throws IOException {
        return read("catalogue.json");
    }

    /** Every app, stream apps first, as {appid, name, category, summary, version, size[, url]}; quick apps (appid
     * "__QUICK_APP__" + package) add versionCode and minPlatformVersion from their manifest, and size is their .rpk's. */
    private List<JSONObject> apps(boolean quick) throws IOException {
        List<JSONObject> apps = new ArrayList<>();
        for (Object o : catalogue().getJSONArray("apps")) {
            apps.add((JSONObject) o);
        }
        for (Object o : quick ? catalogue().getJSONArray("quickapps") : new JSONArray()) {
            JSONObject app = (JSONObject) o;
            String pkg = app.getString("package");
            JSONObject manifest = read("quickapps/" + pkg + "/manifest.json");
            apps.add(app.fluentPut("appid", QUICK + pkg).fluentPut("name", manifest.getString("name"))
                    .fluentPut("version", manifest.getString("versionName")).fluentPut("versionCode", manifest.getIntValue("versionCode"))
                    .fluentPut("minPlatformVersion", manifest.getIntValue("minPlatformVersion")).fluentPut("size", rpk(pkg).length));
        }
        return apps;
    }

    private JSONObject app(String appid) throws IOException {
        for (JSONObject app : apps(appid.startsWith(QUICK))) {
            if (app.getString("appid").equals(appid)) {
                return app;
            }
        }
        throw new NoSuchElementException("unknown app " + appid);
    }

    private JSONObject category(int id) throws IOException {
        for (Object o : catalogue().getJSONArray("categories")) {
            if (((JSONObject) o).getIntValue("id") == id) {
                return (JSONObject) o;
            }
        }
        throw new NoSuchElementException("unknown category " + id);
    }

    private JSONObject read(String name) throws IOException {
        return JSON.parseObject(text(new File(data, name)));
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // --- helpers ---

    private static String need(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return value;
    }

    private static JSONArray array(String json) {
        try {
            return JSON.parseArray(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not a JSON array: " + json);
        }
    }

    private static JSONObject object(String json) {
        try {
            return JSON.parseObject(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not a JSON object: " + json);
        }
    }

    /** True when version ours is above theirs, compared number by number ("1.10" > "1.9"); an unreadable part counts as -1. */
    private static boolean newer(String ours, String theirs) {
        String[] a = ours.split("\\."), b = String.valueOf(theirs).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = number(a, i), y = number(b, i);
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static long number(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Reply json(Object body) {
        return new Reply(200, "application/json;charset=utf-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String desc) {
        return new Reply(status, "application/json;charset=utf-8",
                new JSONObject().fluentPut("ret", -1).fluentPut("desc", desc).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** A 48x48 PNG filled with one colour taken from the id. */
    private static byte[] png(String id) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, id.hashCode());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
