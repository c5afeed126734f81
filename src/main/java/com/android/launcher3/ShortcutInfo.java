/*
 * Holds the data for one shortcut. LauncherModel fills it from launcher.db rows and LauncherUtil
 * from history entries. All fields are public except the icon, which is reached through accessors.
 */
package com.android.launcher3;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * An app on the home screen, loose on the apps page or in a folder: its intent opens the stream app
 * (or quick app) streamAppId.
 */
public class ShortcutInfo {
    /** The row id in launcher.db once it is stored there. */
    public long id;
    /**
     * When saved to launcher.db the title is stored as text via String.valueOf.
     */
    public CharSequence title;
    public String streamAppId;
    public CharSequence categoryTitle;
    public String categoryId;
    public String description;
    /**
     * Its toUri(0) text is stored in launcher.db and is the key queryStreamAppByIntent looks up.
     */
    public Intent intent;
    private Bitmap icon;

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Intent getIntent() {
        return intent;
    }
}
