/*
 * Sends a title and text to a share target picked by an integer type. Type 1 starts a fixed
 * external activity with a plain-text intent. Types 2 to 4 load a share class by name through
 * reflection and call one of its methods with the activity and a JSON string built by
 * buildShareJson. Any other type falls back to the system chooser.
 */
package extend.launch;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {

    /**
     * These class names are only resolved at share time, so a build without the named class still
     * runs, and that share type just does nothing.
     */
    private static String weixinApiClass = "io.dcloud.share.mm.WeiXinApiManager";
    private static String qqApiClass = "io.dcloud.share.qq.QQApiManager";
    private static String sinaApiClass = "io.dcloud.share.sina.SinaWeiboApiManager";

    /**
     * The JSON is built once up front; only the reflection branches pass it on, while type 1 and
     * the default use the raw title and content.
     */
    public static void share(Activity activity, String shareTitle, String shareContent, int shareFlag, int shareType) {

        String shareStr = buildShareJson(shareTitle, shareContent, shareFlag, shareType);

        switch (shareType) {
            case 1://QQ
                shareToQq(activity, shareContent);
                break;
            case 2://微信文本
                sendWeixinTextViaReflection(activity, shareStr, weixinApiClass);
                break;
            case 3://微信图片
                sendWeixinImageViaReflection(activity, shareStr, weixinApiClass);
                break;
            case 4://新浪微博
                sendWeiboViaReflection(activity, shareStr, sinaApiClass);
                break;
            default:
                shareViaSystemChooser(activity, shareTitle, shareContent);
                break;
        }

    }

    /**
     * Loads the class by name, creates it with its no-argument constructor, and invokes a public
     * send(Activity, String). A missing class, constructor or method is caught and printed, so the
     * share silently has no effect; the two Weixin helpers below follow the same pattern with
     * sendText and sendImage.
     */
    private static void sendWeiboViaReflection(Activity activity, String shareStr, String weibo) {
        try {
            Class<?> clazz = Class.forName(weibo);
            Object o = clazz.newInstance();
            Method send = clazz.getMethod("send", Activity.class, String.class);
            send.invoke(o, activity, shareStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendWeixinTextViaReflection(Activity activity, String shareStr, String weixinApiClass) {
        try {
            Class<?> clazz = Class.forName(weixinApiClass);
            Object o = clazz.newInstance();
            Method sendText = clazz.getMethod("sendText", Activity.class, String.class);
            sendText.invoke(o, activity, shareStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendWeixinImageViaReflection(Activity activity, String shareStr, String weixinApiClass) {
        try {
            Class<?> clazz = Class.forName(weixinApiClass);
            Object o = clazz.newInstance();
            Method sendImage = clazz.getMethod("sendImage", Activity.class, String.class);
            sendImage.invoke(o, activity, shareStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The explicit class name pins the intent to one package; when that app is absent
     * startActivity throws, and the catch shows a short toast instead of crashing.
     */
    private static void shareToQq(Activity activity, String shareContent){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);//设置分享行为
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);//添加分享内容
        intent.setType("text/plain");//分享发送的数据类型
        try {
            intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), "您还未安装QQ客户端", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The chooser lets the user pick any app that accepts text/plain; the title fills both the
     * subject extra and the chooser heading.
     */
    public static void shareViaSystemChooser(Activity activity, String shareTitle, String shareContent) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(intent, shareTitle));
    }

    /**
     * Content is written under both "content" and "text", and "thumbs" is always an empty string.
     * Type 4 adds an empty "href" and type 3 adds "textToImage", so for type 3 the result holds
     * title, flag, content, text, textToImage and thumbs. With org.json a null title or content
     * just drops that key.
     */
    public static String buildShareJson(String shareTitle, String shareContent, int shareFlag, int shareType) {
        JSONObject json = new JSONObject();
        try {
            json.put("title", shareTitle);
            json.put("flag", shareFlag);
            json.put("content", shareContent);
            json.put("text", shareContent);
            if (4 == shareType){
                json.put("href","");
            }
            if (3 == shareType){
                json.put("textToImage", shareContent);
            }
            json.put("thumbs", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

}
