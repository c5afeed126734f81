/*
 * Matches a scanned code's text against an ordered set of regex rules and turns the first hit into
 * a ScanResult. The result says what to do: open an app, show a toast, open a scheme or link, or
 * offer a list of choices. The rule set lives in one volatile field. ensureRuleSet loads it
 * lazily, first from a saved file and otherwise from a bundled JSON asset, and setRuleSet and the
 * static save helpers replace or persist it. handleScanResult returns direct results to the
 * caller, while a choice made in a list action sheet arrives later through ScanListener. After
 * release drops the context and rules, ensureRuleSet can no longer load rules.
 */
package io.dcloud.appstream.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.widget.Toast;

import io.dcloud.RInformation;
import io.dcloud.appstream.qrcode.rule.QrCodeRule;
import io.dcloud.appstream.qrcode.rule.RuleItem;
import io.dcloud.appstream.qrcode.rule.RuleParameters;
import io.dcloud.appstream.qrcode.rule.RuleSet;
import io.dcloud.appstream.qrcode.rule.ScanResult;
import io.dcloud.appstream.share.ActionSheetDialog;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;

import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeHandler {
    /**
     * 扫码结果回调对象
     */
    public interface ScanListener {
        /**
         * Called when the list action sheet is dismissed.
         */
        public void onDismiss();

        /**
         * Called when the list action sheet is cancelled.
         */
        public void onCancel();

        /**
         * Receives only the sub-result built for a list item the user picks; other actions are
         * returned directly by handleScanResult instead.
         */
        public void onResult(ScanResult result);
    }

    /**
     * Application context used to load and save rules; release sets it to null.
     */
    private Context context;
    /**
     * Loaded lazily by ensureRuleSet and replaced by setRuleSet; volatile so a set made on one
     * thread is seen by others.
     */
    private volatile RuleSet ruleSet;

    public QrCodeHandler(Context context) {
        // Keeps the application context rather than the argument, so the handler holds no Activity
        // reference.
        this.context = context.getApplicationContext();
    }

    /**
     * 规则解析
     */
    public ScanResult handleScanResult(final Activity activity, String text, String type, final ScanListener listener) {
        // Loading happens before the checks, so a missing rule set is seen as null below and the
        // call returns null.
        ensureRuleSet();

        // Returns null for no activity, empty text, or no rules, which includes the state after
        // release.
        if (activity == null || TextUtils.isEmpty(text) || ruleSet == null || ruleSet.getRules() == null) {
            return null;
        }

        ScanResult result = null;
        boolean matched = false;

        List<QrCodeRule> rules = ruleSet.getRules();
        // Rules are tried in list order, and the first rule whose pattern produces a result wins.
        for (QrCodeRule rule : rules) {
            boolean continueMatch = true;
            // A rule is filtered by type only when both the caller's type and the rule's type list
            // are non-empty; otherwise it applies to any type.
            if (!TextUtils.isEmpty(type) && rule.getTypes() != null && rule.getTypes().size() > 0)
                // 数据类型判断和存在性判断
                continueMatch = rule.getTypes().contains(type);
            if (!continueMatch) {
                continue;
            }

            // A rule without patterns can never match and is passed over.
            List<Pattern> patterns = rule.getPatterns();
            if (patterns != null && patterns.size() > 0) {
                for (Pattern pattern : patterns) {
                    // find() accepts a match anywhere in the text; the templates below are then
                    // applied with replaceAll, which rewrites every match.
                    if (pattern != null && pattern.matcher(text).find()) {
                        if ("app".equals(rule.getAction())) {
                            result = new ScanResult();
                            result.setAction("app");
                            result.setAppId(rule.getAppId());
                            RuleParameters parameters = rule.getParameters();
                            // Only the richurl and arguments parameter types count as a match; any
                            // other type leaves matched false, so later patterns and rules are
                            // still tried.
                            if ("richurl".equals(parameters.getType())) {
                                String richUrl = pattern.matcher(text).replaceAll(parameters.getRichUrl());
                                matched = true;
                                // For app actions the url field carries the parameter type name,
                                // not an address.
                                result.setUrl("richurl");
                                result.setRichUrl(richUrl);
                            } else if ("arguments".equals(parameters.getType())) {
                                String arguments = pattern.matcher(text).replaceAll(parameters.getArguments());
                                matched = true;
                                result.setUrl("arguments");
                                result.setArguments(arguments);
                            }
                        } else if ("toast".equals(rule.getAction())) {
                            matched = true;
                            result = new ScanResult();
                            result.setAction("toast");

                            String toast = pattern.matcher(text).replaceAll(rule.getToast());
                            result.setToast(toast);
                        } else if ("scheme".equals(rule.getAction())) {
                            matched = true;
                            result = new ScanResult();
                            result.setAction("scheme");
                            // Scheme, link and toast are filled only when the rule has a non-empty
                            // template for them; the rest stay null.
                            if (!TextUtils.isEmpty(rule.getScheme())) {
                                String scheme = pattern.matcher(text).replaceAll(rule.getScheme());
                                result.setScheme(scheme);
                            }
                            if (!TextUtils.isEmpty(rule.getUrl())) {
                                String link = pattern.matcher(text).replaceAll(rule.getUrl());
                                result.setLink(link);
                            }
                            if (!TextUtils.isEmpty(rule.getToast())) {
                                String toast = pattern.matcher(text).replaceAll(rule.getToast());
                                result.setToast(toast);
                            }
                        } else if ("list".equals(rule.getAction())) {
                            // List rules apply only to stream apps; elsewhere matched stays false
                            // and the search moves on.
                            if (BaseInfo.isStreamApp(activity.getApplicationContext())) {
                                result = new ScanResult();
                                result.setAction("list");
                                if (rule.getList() != null && rule.getList().getItems() != null && rule.getList().getItems().size() > 0) {
                                    final List<RuleItem> groupItems = rule.getList().getItems();
                                    // Captions become the sheet entries; null items are skipped.
                                    JSONArray array = new JSONArray();
                                    for (RuleItem item : groupItems) {
                                        if (item != null) {
                                            try {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("title", item.getCaption());
                                                array.put(jsonObject);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    if (array != null && array.length() > 0) {
                                        // The theme is set on the activity before the dialog is
                                        // created from it.
                                        activity.setTheme(RInformation.ACTS_STYLE_ActionSheetStyleIOS7);

                                        ActionSheetDialog actionSheet;
                                        // From Lollipop the activity's theme is used; older
                                        // versions get an explicit light, no-title theme.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            actionSheet = new ActionSheetDialog(activity);
                                        } else {
                                            actionSheet = new ActionSheetDialog(activity, android.R.style.Theme_Light_NoTitleBar);
                                        }

                                        if (actionSheet != null) {
                                            actionSheet.setCancelText("取消");
                                            actionSheet.setSheetTitle("扫描结果:" + text);
                                            actionSheet.setItems(array);
                                            final ActionSheetDialog finalSheet = actionSheet;
                                            actionSheet.setOnItemClickListener(new ActionSheetDialog.ActionSheetItemListener() {
                                                @Override
                                                public void onItemClick(int i) {
                                                    // The clicked index is taken as 1-based into
                                                    // groupItems, so item 1 maps to the first rule item;
                                                    // an index of 0 or less selects nothing.
                                                    if (i > 0) {
                                                        RuleItem ruleItem = groupItems.get(i - 1);
                                                        ScanResult subResult = new ScanResult();
                                                        subResult.setAction(ruleItem.getAction());
                                                        subResult.setAppId(ruleItem.getAppId());
                                                        // Raw item values are copied first; the branches
                                                        // below then replace some of them with the scanned
                                                        // text substituted in.
                                                        if (ruleItem.getParameters() != null) {
                                                            subResult.setUrl(ruleItem.getParameters().getType());
                                                            subResult.setRichUrl(ruleItem.getParameters().getRichUrl());
                                                            subResult.setArguments(ruleItem.getParameters().getArguments());
                                                        }
                                                        subResult.setLink(ruleItem.getUrl());
                                                        subResult.setToast(ruleItem.getToast());

                                                        // Clipboard puts the whole scanned text, not a
                                                        // template, on the clipboard and shows the
                                                        // substituted toast; the sub-result still keeps the
                                                        // raw toast.
                                                        if ("clipboard".equals(ruleItem.getAction())) {
                                                            ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                                            clip.setText(text);
                                                            String toastStr = pattern.matcher(text).replaceAll(ruleItem.getToast());
                                                            Toast.makeText(activity, toastStr, Toast.LENGTH_SHORT).show();
                                                        } else if ("app".equals(ruleItem.getAction())) {
                                                            RuleParameters parameters = ruleItem.getParameters();
                                                            if (parameters != null) {
                                                                if ("richurl".equals(parameters.getType())) {
                                                                    String richUrl = pattern.matcher(text).replaceAll(parameters.getRichUrl());
                                                                    subResult.setRichUrl(richUrl);
                                                                } else if ("arguments".equals(parameters.getType())) {
                                                                    String arguments = pattern.matcher(text).replaceAll(parameters.getArguments());
                                                                    subResult.setArguments(arguments);
                                                                }
                                                            }
                                                        } else if ("browser".equals(ruleItem.getAction())) {
                                                            String link = pattern.matcher(text).replaceAll(ruleItem.getUrl());
                                                            subResult.setLink(link);
                                                        } else if ("toast".equals(ruleItem.getAction())) {
                                                            String toastStr = pattern.matcher(text).replaceAll(ruleItem.getToast());
                                                            subResult.setToast(toastStr);
                                                        }

                                                        if (listener != null) {
                                                            listener.onResult(subResult);
                                                        }
                                                    }
                                                    // The sheet is cancelled after every click,
                                                    // including ones that select nothing, which also
                                                    // triggers the cancel listener.
                                                    finalSheet.cancel();
                                                }
                                            });
                                            // Touching outside closes the sheet; the dismiss and
                                            // cancel callbacks below relay that to the listener.
                                            actionSheet.setCancelableOnTouchOutside(true);

                                            actionSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    if (listener != null) {
                                                        listener.onDismiss();
                                                    }
                                                }
                                            });

                                            actionSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    if (listener != null) {
                                                        listener.onCancel();
                                                    }
                                                }
                                            });

                                            actionSheet.showSheet();
                                            // The result returned now holds only action "list";
                                            // the real choice arrives later through
                                            // listener.onResult.
                                            matched = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Stops at the first pattern of this rule that produced a result.
                    if (matched) {
                        break;
                    }
                }

                // A rule returns as soon as one of its patterns matched; otherwise the next rule
                // is tried.
                if (matched) {
                    return result;
                }
            }
        }

        // No rule matched, or every candidate left matched false.
        return null;
    }

    /**
     * 确保规则集的有效性
     */
    public void ensureRuleSet() {
        // Loads once: the saved file wins over the bundled asset, and nothing reloads while a set
        // is held.
        if (ruleSet == null) {
            ruleSet = loadRuleSetFromDisk(context);
            if (ruleSet == null) {
                ruleSet = loadRuleSetFromAssets(context);
            }
        }
    }

    /**
     * 从沙盒中读取规则集
     */
    public static RuleSet loadRuleSetFromDisk(Context context) {
        if (context != null) {
            // Anything other than a RuleSet stored under this name, or nothing at all, yields
            // null.
            Object data = FileUtil.readData4Disk(context, "DCloudQRCodeRules.data");
            if (data != null && data instanceof RuleSet) {
                return (RuleSet) data;
            }
        }

        return null;
    }

    /**
     * 从资源文件中读取规则集
     */
    public static RuleSet loadRuleSetFromAssets(Context context) {
        if (context != null) {
            InputStream is = null;
            try {
                is = context.getAssets().open("dcloud/qrcode.json");
                // The bundled asset is read whole and parsed; a missing file, bad JSON or an
                // invalid regex throws and ends up in the catch.
                String content = IOUtil.toString(is);
                if (!TextUtils.isEmpty(content)) {
                    JSONObject json = new JSONObject(content);
                    if (json != null) {
                        RuleSet ruleSet = RuleSet.fromJson(json);
                        if (ruleSet != null) {
                            return ruleSet;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure is logged and turns into a null return.
                ex.printStackTrace();
            } finally {
                // Runs on every path, so the asset stream is always closed.
                IOUtil.close(is);
            }
        }

        return null;
    }

    /**
     * 设置规则集
     */
    public void setRuleSet(RuleSet set) {
        // Null is ignored, so the current rules stay in place.
        if (set != null) {
            ruleSet = set;
            // Persists the set so the next handler instance loads it from disk before falling back
            // to the asset.
            writeRuleSet(context, ruleSet);
        }
    }

    /**
     * 设置终端配置的规则集合
     */
    public static void saveRuleSet(Context context, RuleSet ruleSet) {
        // Writes to disk only; a handler that already holds rules keeps them until it is released
        // or given a new set.
        if (context != null && ruleSet != null) {
            writeRuleSet(context, ruleSet);
        }
    }

    public static void writeRuleSet(Context context, RuleSet ruleSet) {
        if (context != null && ruleSet != null) {
            FileUtil.saveData2Disk(context, ruleSet, "DCloudQRCodeRules.data");
        }
    }

    /**
     * 获取规则集
     */
    public RuleSet getRuleSet() {
        // May be null before ensureRuleSet or handleScanResult has run, or after release.
        return ruleSet;
    }

    public void release() {
        // With the context gone, neither loading nor writing can run again on this handler.
        context = null;

        if (ruleSet != null && ruleSet.getRules() != null) {
            // Clearing in place also empties the list for anyone holding this RuleSet from
            // getRuleSet.
            ruleSet.getRules().clear();
        }

        ruleSet = null;
    }
}
