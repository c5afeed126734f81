/*
 * Holds the uri, size, last-modified time and kind ("file" or "dir") of one filesystem entry and
 * turns such entries into JSON. fromFile builds an entry from a File through the AppFileLocator,
 * toJson serializes one entry, and toFileListJson wraps the serialized entries in a fileList
 * array.
 */
package io.dcloud.qapp.extend.module.storage.file;

import android.text.TextUtils;

import io.dcloud.qapp.AppFileLocator;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo {
    private String uri;
    private long length;
    private long lastModified;
    private String type;

    private FileInfo(String uri, long length, long lastModified, String type){
        this.uri = uri;
        this.length = length;
        this.lastModified = lastModified;
        this.type = type;
    }

    /**
     * A null or empty list still gives {"fileList": []}. A JSONException makes the method return
     * null.
     */
    static JSONObject toFileListJson(List<FileInfo> fileList){
        JSONArray jsonArray = new JSONArray();
        if(fileList!=null && fileList.size()>0){
            for(FileInfo item : fileList){
                JSONObject json = item.toJson();
                jsonArray.put(json);
            }
        }
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("fileList", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            retObj = null;
        }
        return retObj;
    }

    /**
     * Returns null when the locator yields no uri for the file, so callers must skip null results.
     * Any path that is not a regular file, including a missing one, is typed "dir".
     */
    public static FileInfo fromFile(AppFileLocator pm, File item){
        FileInfo retItem = null;
        String uri = pm.getUri(item);
        if(!TextUtils.isEmpty(uri)){
            String type = item.isFile() ? "file" : "dir";
            retItem = new FileInfo(uri, item.length(), item.lastModified(), type);
        }
        return retItem;
    }

    JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("uri", this.uri);
            json.put("length", this.length);
            // In milliseconds since the epoch as File.lastModified reports it, or 0 when that is
            // unavailable.
            json.put("lastModifiedTime", this.lastModified);
            json.put("type", this.type);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }
}
