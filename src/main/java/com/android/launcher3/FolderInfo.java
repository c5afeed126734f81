/*
 * Plain data holder: AppsPage matches folders by title, fills contents, and stores their items
 * under id.
 */
package com.android.launcher3;

import java.util.ArrayList;

/**
 * A folder on the apps page: the apps of one category.
 */
public class FolderInfo {
    /** The row id in launcher.db once it is stored there. */
    public long id;
    public CharSequence title;
    public int type;
    public String categoryId;
    public ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();
}
