/*
 * Resolves address placeholders in a TreeNode's web and package URLs and shows the assistant's
 * voice-error toasts. checkAddressSettings is the entry point for home and work placeholders: it
 * looks for them among the environment keys and checks that the user has saved a matching address.
 * If any is missing it shows a dialog, and the outcome arrives through AddressDialogListener
 * instead of the return value. Otherwise fillHomeWorkAddresses substitutes the saved addresses.
 * fillLocationValues substitutes current-location values the same way. Both funnel into
 * replaceKeyword. One AddressLocator is kept in a static field, shared across callers until
 * releaseLocator clears it.
 */
package extend.launch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;

import extend.bean.Environment;
import extend.bean.TreeNode;
import extend.voice.recognizer.AddressLocator;
import extend.location.handler.HandlerMessenger;
import extend.ui.AssistSettingActivity;

import io.dcloud.common.util.AssistInputUtil;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.streamapps.R;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 地址工具类
 */

public class AddressHelper {

    /**
     * Receives the result of the missing-address dialog, because checkAddressSettings has already
     * returned 0 while the dialog is still open.
     */
    public interface AddressDialogListener {

        /**
         * Called when the user chooses to go to the settings screen; tree is the copy made by
         * checkAddressSettings, still holding unresolved home and work placeholders.
         */
        public void onDialogOk(TreeNode tree, HashMap<String, Environment> ret);

        /**
         * Called after the copy has been filled with whatever addresses or default values are
         * available.
         */
        public void onDialogCancel(TreeNode tree);
    }

    /**
     * Shared by every caller of getLocator; it stays alive until releaseLocator is called.
     */
    private static AddressLocator locator = null;
    /**
     * The four suffix patterns below are applied in a fixed order by fillHomeWorkAddresses to cut
     * room-level detail off a stored address.
     */
    private static Pattern trailingDigitsPattern = Pattern.compile("\\d+$");
    private static Pattern roomNumberPattern = Pattern.compile("\\d+(房间|房間|房|室)$");
    private static Pattern unitNumberPattern = Pattern.compile("(\\d+|[零一二三四五六七八九十]+|[零壹贰叁肆伍陆柒捌玖拾]+)单元$");
    private static Pattern dashNumberPattern = Pattern.compile("-\\d+-\\d+$");

    /**
     * 获取定位器
     * @param context
     * @param handler
     * @return
     */
    public static AddressLocator getLocator(Context context, Handler handler) {
        // The messenger is built only for the first handler; later calls reuse this locator and
        // only rebind it with setHandler.
        if(locator == null) {
            HandlerMessenger messenger = new HandlerMessenger(handler);
            locator = new AddressLocator(context, messenger);
        }
        locator.setHandler(handler);
        return locator;
    }

    /**
     * 释放定位资源
     */
    public static void releaseLocator() {
        if(null != locator) {
            locator.release();
        }
        // Cleared even when it was already null, so the next getLocator call always builds a fresh
        // locator.
        locator = null;
    }

    /**
     * 将某个数字表示成档次值
     * @param i
     * @return
     */
    public static int getBucket(int i) {
        // The value starts at 1, so negative input falls through every branch and also returns 1.
        int res = 1;
        // Buckets are 200 wide: 450 lands in 3, 1199 in 6, and anything from 1200 up in 7.
        if(0 <= i && i < 200) {
            res = 1;
        } else if(200 <= i && i < 400) {
            res = 2;
        } else if(400 <= i && i < 600) {
            res = 3;
        } else if(600 <= i && i < 800) {
            res = 4;
        } else if(800 <= i && i < 1000) {
            res = 5;
        } else if(1000 <= i && i < 1200) {
            res = 6;
        } else if(1200 <= i) {
            res = 7;
        }
        return  res;
    }

    /**
     * 去除标点符号
     * @param txt
     * @return
     */
    public static String removePunctuation(String txt) {
        String strRes = txt;
        // Null or empty input is returned as is, so callers may get null back.
        if(!TextUtils.isEmpty(txt)) {
            strRes = txt.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？|-]", "");
        }
        return strRes;
    }

    /**
     * 检测地址信息是否设置
     * @return Pair<Integer, TreeNode> 第一个值Integer,  0:需要设置；1:地址已经设置
     */
    public static Pair<Integer, TreeNode> checkAddressSettings(final Activity activity, final TreeNode tree,
                                                               final HashMap<String, Environment> tmpAddresses1,
                                                               final HashMap<String, Environment> tmpAddresses2,
                                                               final AddressHelper.AddressDialogListener listener) {
        Pair<Integer, TreeNode> ret;

        // Prefers the first map when it is non-null; the second is used only when the first is
        // null, even if the first is empty.
        HashMap<String, Environment> tmpAddresses = tmpAddresses1;
        if(null != tmpAddresses1) {
            tmpAddresses = tmpAddresses1;
        }
        else if(null != tmpAddresses2) {
            tmpAddresses = tmpAddresses2;
        }

        // A result of 1 with a null tree means nothing was checked and nothing was filled; callers
        // must not treat the tree as resolved.
        if(null == activity || null == tree || null == tmpAddresses || tmpAddresses.isEmpty()) {
            // 进入这里是由于当前参数不完整
            ret = new Pair<>(1, null);
        }
        else {
            // 判断下home，work等属性是否存在，而且本地是否有配置对应的地址，没有则告知用户要配置，并引导他们到配置界面
            final String focusKey1 = "__ADR.HOME__";
            final String focusKey2 = "__ADR.WORK__";

            String focusKey = "";
            String strAddressNotSetting = "";

            // All substitution happens on this copy, and the copy is what the listener and the
            // return value carry.
            final TreeNode tmpTree = tree.copy();
            final HashMap<String, Environment> addresses = tmpAddresses;

            String homeDesc = "家";
            // A placeholder of either the full form or the WITHOUTROOM form needs a saved home
            // address.
            if((tmpAddresses.containsKey(focusKey1) || tmpAddresses.containsKey("__ADR.HOME.WITHOUTROOM__"))
                && TextUtils.isEmpty(AssistInputUtil.getHomeAddress(activity))) {
                strAddressNotSetting += homeDesc;
                focusKey = focusKey1;
            }

            String whoseDesc = "单位";
            if((tmpAddresses.containsKey(focusKey2) || tmpAddresses.containsKey("__ADR.WORK.WITHOUTROOM__"))
                    && TextUtils.isEmpty(AssistInputUtil.getWorkAddress(activity))) {
                // When both are missing the message reads home and work joined by "和", and
                // focusKey stays on home, so the settings screen opens at home first.
                strAddressNotSetting += ((strAddressNotSetting.length() > 0) ? "和" : "") + whoseDesc;
                if(strAddressNotSetting.length() > 0 && TextUtils.isEmpty(focusKey)) {
                    focusKey = focusKey2;
                }
            }

            // 提示用户配置
            if(!TextUtils.isEmpty(strAddressNotSetting)) {
                // The dialog acts only when a listener is set; with a null listener both buttons
                // just close it.
                AlertDialog.Builder builder = DialogUtil.initDialogTheme(activity);
                final String focusExtra = focusKey;
                builder.setMessage("您未设置" + strAddressNotSetting + "的地址，请先设置地址信息")
                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (null != listener) {
                                    fillHomeWorkAddresses(activity, tmpTree, addresses);
                                    listener.onDialogCancel(tmpTree);
                                }
                            }
                        })
                        .setNeutralButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (null != listener) {
                                    // The listener is told first, then the settings activity is
                                    // opened with FOCUS naming the key whose field should be
                                    // highlighted.
                                    listener.onDialogOk(tmpTree, addresses);

                                    Intent addressIntent = new Intent();
                                    addressIntent.setClass(activity, AssistSettingActivity.class);
                                    addressIntent.putExtra("FOCUS", focusExtra);
                                    activity.startActivity(addressIntent);
                                    activity.overridePendingTransition(R.anim.dcloud_slide_right_in, R.anim.dcloud_slide_static);
                                }
                            }
                        });
                AlertDialog dlg = builder.create();
                dlg.show();

                // Returns 0 at once; the real outcome comes later through the listener.
                ret = new Pair<>(0, null);
            } else {
                // Every needed address is saved, so the copy is filled right away and returned
                // with 1.
                fillHomeWorkAddresses(activity, tmpTree, tmpAddresses);
                ret = new Pair<>(1, tmpTree);
            }
        }
        return ret;
    }

    /**
     * 拷贝环境中的定位相关的key值
     * @param tmpEnvs1
     * @param tmpEnvs2
     * @return
     */
    public static HashMap<String, Environment> copyCurrentLocationKeys(HashMap<String, Environment> tmpEnvs1, HashMap<String, Environment> tmpEnvs2) {
        HashMap<String, Environment> ret = null;

        HashMap<String, Environment> tmpEnvs = null;
        // Picks the first map that is non-null and non-empty; returns null when neither qualifies.
        if(null != tmpEnvs1 && !tmpEnvs1.isEmpty()){
            tmpEnvs = tmpEnvs1;
        }
        else if(null != tmpEnvs2 && !tmpEnvs2.isEmpty()){
            tmpEnvs = tmpEnvs2;
        }

        if(null != tmpEnvs) {
            ret = new HashMap<>();

            // Only the four current-location keys are carried over. The new map holds the same
            // Environment objects, not copies.
            if(tmpEnvs.containsKey("__ADR.CUR__")) {
                ret.put("__ADR.CUR__", tmpEnvs.get("__ADR.CUR__"));
            }

            if(tmpEnvs.containsKey("__ADR.CURCITY__")) {
                ret.put("__ADR.CURCITY__", tmpEnvs.get("__ADR.CURCITY__"));
            }

            if(tmpEnvs.containsKey("__ADR.CUR.LONGITUDE__")) {
                ret.put("__ADR.CUR.LONGITUDE__", tmpEnvs.get("__ADR.CUR.LONGITUDE__"));
            }

            if(tmpEnvs.containsKey("__ADR.CUR.LATITUDE__")) {
                ret.put("__ADR.CUR.LATITUDE__", tmpEnvs.get("__ADR.CUR.LATITUDE__"));
            }
        }
        return ret;
    }

    /**
     * 填充家和单位地址
     * @param context
     * @param tree
     * @param tmpAddresses
     */
    public static void fillHomeWorkAddresses(Context context, final TreeNode tree, HashMap<String, Environment> tmpAddresses) {
        // 处理和替换home，work等属性的值
        final String keyHomeWith = "__ADR.HOME__";
        final String keyHomeWithout = "__ADR.HOME.WITHOUTROOM__";
        final String keyWorkWith = "__ADR.WORK__";
        final String keyWorkWithout = "__ADR.WORK.WITHOUTROOM__";

        // Keys other than the four home and work keys are skipped.
        if(null != tree && null != tmpAddresses && !tmpAddresses.isEmpty()) {
            for(String key : tmpAddresses.keySet()) {
                String value;
                if(keyHomeWith.equals(key)) {
                    value = AssistInputUtil.getHomeAddress(context);
                } else if(keyHomeWithout.equals(key)) {
                    value = AssistInputUtil.getHomeAddress(context);
                    if(!TextUtils.isEmpty(value)) {
                        // Suffixes are stripped in this order, each once. For "5号3-2-101" the dash
                        // pattern leaves "5号3" and the trailing-digits pattern leaves "5号". For
                        // "小区2单元301室" the room pattern leaves "小区2单元" and the unit pattern leaves
                        // "小区".
                        value = dashNumberPattern.matcher(value).replaceAll("");
                        value = trailingDigitsPattern.matcher(value).replaceAll("");
                        value = roomNumberPattern.matcher(value).replaceAll("");
                        value = unitNumberPattern.matcher(value).replaceAll("");
                    }
                } else if(keyWorkWith.equals(key)) {
                    value = AssistInputUtil.getWorkAddress(context);
                } else if(keyWorkWithout.equals(key)) {
                    value = AssistInputUtil.getWorkAddress(context);
                    if(!TextUtils.isEmpty(value)) {
                        value = dashNumberPattern.matcher(value).replaceAll("");
                        value = trailingDigitsPattern.matcher(value).replaceAll("");
                        value = roomNumberPattern.matcher(value).replaceAll("");
                        value = unitNumberPattern.matcher(value).replaceAll("");
                    }
                } else {
                    continue;
                }

                // If no address is saved, or stripping left nothing, the Environment's default
                // value is substituted instead.
                if(TextUtils.isEmpty(value)) {
                    value = tmpAddresses.get(key).getDefaultValue();
                }
                replaceKeyword(tree, key, value);
            }
        }
    }

    /**
     * 填入定位的环境变量值
     * @param tree
     * @param tmpEnvs
     * @param mapAMapLocation
     */
    public static void fillLocationValues(final TreeNode tree, final HashMap<String, Environment> tmpEnvs, final AMapLocation mapAMapLocation) {
        if(null != tree && null != tmpEnvs && !tmpEnvs.isEmpty()) {
            // 判断下当前环境变量是否有被定位相关的模型所使用
            final String keyCur = "__ADR.CUR__";
            final String keyCurCity = "__ADR.CURCITY__";
            final String keyCurLongitude = "__ADR.CUR.LONGITUDE__";
            final String keyCurLatitude = "__ADR.CUR.LATITUDE__";

            String strNewValue = null;

            for(String key : tmpEnvs.keySet()) {
                // A fix counts only when the location is non-null and its error code is 0;
                // otherwise the default values are used.
                if(null != mapAMapLocation && mapAMapLocation.getErrorCode() == 0) {
                    if(keyCur.equals(key)) {
                        StringBuilder sbAddress = new StringBuilder();

                        String strProvince = mapAMapLocation.getProvince();
                        // The province is left out for these municipalities and special regions,
                        // so the address starts at the city; for any other province it is
                        // prepended before city, district, street and number.
                        if(!"北京市".equals(strProvince) && !"天津市".equals(strProvince) && !"上海市".equals(strProvince) && !"重庆市".equals(strProvince)
                                && !"香港".equals(strProvince) && !"香港特别行政区".equals(strProvince) && !"澳门".equals(strProvince) && !"澳门特别行政区".equals(strProvince)) {
                            sbAddress.append(strProvince);
                        }

                        strNewValue = sbAddress.append(mapAMapLocation.getCity()).append(mapAMapLocation.getDistrict())
                                .append(mapAMapLocation.getStreet()).append(mapAMapLocation.getStreetNum()).toString();
                    } else if(keyCurCity.equals(key)) {
                        strNewValue = mapAMapLocation.getCity();
                    } else if(keyCurLongitude.equals(key)) {
                        // String concatenation turns the double into Java's standard decimal text.
                        strNewValue = "" + mapAMapLocation.getLongitude();
                    } else if(keyCurLatitude.equals(key)) {
                        strNewValue = "" + mapAMapLocation.getLatitude();
                    }
                } else {
                    // 定位失败，回退到默认值
                    Environment env = tmpEnvs.get(key);
                    if(null != env) {
                        strNewValue = env.getDefaultValue();
                    }
                }

                if(null != strNewValue) {
                    replaceKeyword(tree, key, strNewValue);
                }
            }
        }
    }

    /**
     * Performs a literal, non-regex replacement of every occurrence of keyword in both URLs. An
     * empty URL is left alone, and a null value changes nothing.
     */
    private static void replaceKeyword(final TreeNode tree, final String keyword, final String value) {
        if(null != tree && !TextUtils.isEmpty(keyword) && null != value) {
            if (!TextUtils.isEmpty(tree.getWebUrl())) {
                tree.setWebUrl(tree.getWebUrl().replace(keyword, value));
            }

            if (!TextUtils.isEmpty(tree.getPackageUrl())) {
                tree.setPackageUrl(tree.getPackageUrl().replace(keyword, value));
            }
        }
    }

    /**
     * 显示语音识别超时的Toast
     * @param context
     * @return
     */
    public static Toast showNoSpeechToast(Context context) {
        return showToast(context, "您好像没有说话", Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 显示识别失败提示Toast
     * @param context
     */
    public static void showRecognitionFailedToast(Context context) {
        showToast(context, "语音识别失败，请重试", Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 显示语音识别网络错误的Toast
     * @param context
     */
    public static void showNetworkErrorToast(Context context) {
        showToast(context, "网络链接不可用，请稍后重试", Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 显示语义识别失败提示Toast
     * @param context
     */
    public static void showSemanticFailedToast(Context context) {
        showToast(context, "语义识别失败，请重试", Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * 弹出Toast
     * @param context
     * @param msg
     * @param duration
     * @param gravity
     * @return
     */
    public static Toast showToast(Context context, String msg, int duration, int gravity) {
        Toast toast = null;
        // Returns null without showing anything when context is null or msg is empty. The toast is
        // centred with no offset.
        if(null != context && !TextUtils.isEmpty(msg)) {
            toast = Toast.makeText(context, msg, duration);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        }

        return toast;
    }
}
