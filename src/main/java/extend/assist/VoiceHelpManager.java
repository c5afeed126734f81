/*
 * Holds a list of spoken-help phrases fetched from the speech/helper service and hands out random
 * picks from it. loadData fills the list from the data array of the first object in the JSON array
 * reply, and skips the request while a non-empty list is held. getHelpData and getRandomData
 * return null until a load has succeeded. release empties and drops both the list and the
 * singleton, so the next getInstance starts unloaded.
 */
package extend.assist;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceHelpManager {
    private static VoiceHelpManager instance = null;
    private List<String> helpData = null;

    private VoiceHelpManager() {
        Logger.e("VoiceHelpManager", "VoiceHelpManager.VoiceHelpManager(Context context)");
    }

    public static VoiceHelpManager getInstance() {
        Logger.e("VoiceHelpManager", "VoiceHelpManager.getInstance(Context context)");
        if (instance == null) {
            synchronized (VoiceHelpManager.class) {
                if (instance == null) {
                    instance = new VoiceHelpManager();
                }
            }
        }
        return instance;
    }

    public List<String> getHelpData() {
        Logger.e("VoiceHelpManager", "VoiceHelpManager.getData()");
        return this.helpData;
    }

    /**
     * Draws i entries independently with replacement, so duplicates are possible and i may exceed
     * the list size; with 4 phrases and i = 6 the result holds 6 entries taken from those 4. An i
     * of zero or less gives an empty list.
     */
    public List<String> getRandomData(int i) {
        List<String> list = null;
        Logger.e("VoiceHelpManager", "VoiceHelpManager.getRandomData(int n)");
        Logger.e("VoiceHelpManager", "n=" + i);
        // loadData assigns helpData only when the reply holds at least one entry.
        if (this.helpData != null) {
            list = new ArrayList<>();
            Random random = new Random();
            for (int index = 0; index < i; index++) {
                list.add(this.helpData.get(random.nextInt(this.helpData.size())));
            }
        }
        return list;
    }

    /**
     * Synchronized, so a second concurrent caller waits, then finds the list already filled by the
     * first and returns without fetching.
     */
    public synchronized void loadData() {
        Logger.e("VoiceHelpManager", "VoiceHelpManager.loadData()");
        if (this.helpData == null || this.helpData.size() <= 0) {
            try {
                byte[] response = NetTool.httpGet(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "speech/helper");
                if (response != null && response.length > 0) {
                    String json = new String(response);
                    JSONArray jsonArray = new JSONArray(json);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // Only the first element of the top-level array is read; any others are
                        // ignored.
                        JSONObject jsonObject = jsonArray.optJSONObject(0);
                        if (jsonObject != null && jsonObject.has("data")) {
                            JSONArray dataArray = jsonObject.optJSONArray("data");
                            if (dataArray != null && dataArray.length() > 0) {
                                this.helpData = new ArrayList<>(dataArray.length());
                                for (int index = 0; index < dataArray.length(); index++) {
                                    this.helpData.add(dataArray.optString(index));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // loading is best-effort; failures leave the data unchanged
            }
        }
    }

    public void release() {
        if (this.helpData != null) {
            this.helpData.clear();
        }
        this.helpData = null;
        // Clearing instance means the next getInstance builds a fresh manager that must load
        // again.
        instance = null;
    }
}
