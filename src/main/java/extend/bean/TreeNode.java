/*
 * The part of a favourite that opening code needs. getWebUrl and getPackageUrl give the text to
 * fill in, their setters write the filled-in text back, and copy keeps the original node unchanged
 * while that happens.
 */
package extend.bean;

import java.util.HashMap;

/**
 * An app to open, with the rich URL or arguments it is opened with and the environment values
 * (address placeholders) that are filled into them before it opens.
 */
public interface TreeNode {

    String getAppId();

    /** The name shown for the app. */
    String getSummary();

    /**
     * The rich or browser URL the app opens with; its environment placeholders are filled in
     * before opening.
     */
    String getWebUrl();

    void setWebUrl(String webUrl);

    /** The arguments the app is opened with. */
    String getPackageUrl();

    void setPackageUrl(String packageUrl);

    /** A copy whose URL and arguments can be filled in without changing this node. */
    TreeNode copy();

    /**
     * The placeholder values, keyed by name, that get filled into the URL and arguments.
     */
    HashMap<String, Environment> getEnvironments();
}
