/*
 * Converts between a JSON tree of launcher entries and TreeItem objects. fromJson maps each
 * object's action onto an integer type and a description string, attaches environment defaults and
 * recurses into children. toJson walks the same tree back, choosing the action and parameters from
 * the type. An app with no parameters object becomes type 1 and is written back as a bare app
 * action, so each of the four types reads back as the same type.
 */
package extend.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIStreamNodeBean extends TreeItem implements Serializable {

    /**
     * 通过json创建AIStreamNodeBean对象
     */
    public static TreeItem fromJson(JSONObject json) {
        AIStreamNodeBean item = null;
        if (json != null) {
            item = new AIStreamNodeBean();
            item.setName(json.optString("caption"));
            item.setCanDelete(json.optBoolean("deletable"));
            item.setSortIndex(1);
            item.setFolder(false);
            item.setGroupExpand(false);
            String action = json.optString("action");
            // type: 1 installed app, 2 rich url, 3 browser url, 4 arguments
            if ("folder".equals(action)) {
                item.setFolder(true);
            } else if ("browser".equals(action)) {
                item.setDescription(json.optString("url"));
                item.setType(3);
            } else if ("app".equals(action)) {
                item.setAppId(json.optString("appid"));
                // A "parameters" value that is not an object is treated as no parameters.
                JSONObject jsonParams = json.optJSONObject("parameters");
                if (jsonParams != null) {
                    String type = jsonParams.optString("type");
                    if ("richurl".equals(type)) {
                        item.setType(2);
                        item.setDescription(jsonParams.optString("richurl"));
                    } else if ("arguments".equals(type)) {
                        item.setType(4);
                        item.setDescription(jsonParams.optString("arguments"));
                    }

                    // ENV is looked up on the node object itself, beside parameters rather than
                    // inside it, and only when parameters is an object. Entries that are not
                    // objects are dropped.
                    if (json.has("ENV")) {
                        JSONObject jsonEnv = json.optJSONObject("ENV");
                        if (jsonEnv != null) {
                            HashMap<String, Environment> hashMap = new HashMap<String, Environment>();
                            Iterator<String> jsonIt = jsonEnv.keys();
                            while (jsonIt.hasNext()) {
                                String key = jsonIt.next();
                                JSONObject object = jsonEnv.optJSONObject(key);
                                if (object != null) {
                                    Environment env = new Environment();
                                    env.setDefaultValue(object.optString("default"));
                                    env.setConvert(object.optInt("convert"));
                                    hashMap.put(key, env);
                                }
                            }
                            item.setEnvironments(hashMap);
                        }
                    }
                } else {
                    item.setType(1);
                    item.setDescription(item.getAppId());
                }
            }
            // Children are parsed by recursion, so nesting depth follows the JSON. Non-object
            // array elements are skipped, and an empty or all-invalid array leaves the child list
            // untouched rather than setting an empty one.
            if (json.has("children")) {
                JSONArray array = json.optJSONArray("children");
                if (array != null && array.length() > 0) {
                    ArrayList<TreeItem> arrayList = new ArrayList<TreeItem>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonItem = array.optJSONObject(i);
                        if (jsonItem != null) {
                            TreeItem ti = fromJson(jsonItem);
                            if (ti != null) {
                                arrayList.add(ti);
                            }
                        }
                    }
                    if (arrayList != null && arrayList.size() > 0) {
                        item.setChilds(arrayList);
                    }
                }
            }
        }
        return item;
    }

    /**
     * 将当前对象转换为json
     */
    @Override
    public JSONObject toJson() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("caption", getName());
            object.put("deletable", isCanDelete());
            object.put("appid", getAppId());
            String action = "";
            if (isFolder()) {
                action = "folder";
            } else {
                // For a non-folder the type picks the action. Types 1, 2 and 4 are all app and are
                // told apart by the parameters object, which is absent for 1. Type 3 is browser,
                // with the description sent as url. Any other type leaves the action empty.
                if (1 == getType()) {
                    action = "app";
                } else if (2 == getType()) {
                    action = "app";
                    JSONObject params = new JSONObject();
                    params.put("type", "richurl");
                    params.put("richurl", getDescription());
                    object.put("parameters", params);

                } else if (3 == getType()) {
                    action = "browser";
                    object.put("url", getDescription());

                } else if (4 == getType()) {
                    action = "app";
                    JSONObject params = new JSONObject();
                    params.put("type", "arguments");
                    params.put("arguments", getDescription());
                    object.put("parameters", params);
                }
            }
            object.put("action", action);
            // Environments are written at the top level under ENV, where fromJson reads them; a
            // null or empty map writes no key.
            HashMap<String, Environment> environments = getEnvironments();
            if (getEnvironments() != null && !environments.isEmpty()) {
                JSONObject envJson = new JSONObject();
                Set<String> keySet = environments.keySet();
                for (String key : keySet) {
                    Environment env = environments.get(key);
                    envJson.put(key, env.toJson());
                }
                object.put("ENV", envJson);
            }
            ArrayList<TreeItem> childs = getChilds();
            if (childs != null && !childs.isEmpty()) {
                JSONArray childJs = new JSONArray();
                for (TreeItem ti : childs) {
                    childJs.put(ti.toJson());
                }
                object.put("children", childJs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        return object;
    }

    @Override
    public String toString() {
        // Falls back to Object's default text only when toJson returned null.
        JSONObject json = toJson();
        if (json != null) {
            return json.toString();
        }
        return super.toString();
    }
}
