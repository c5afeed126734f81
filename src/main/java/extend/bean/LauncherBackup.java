/*
 * Adds no state of its own. Each method passes straight through to the matching StreamAppLayout
 * getter or setter, so values set through these names are read back by the list loader exactly as
 * they would be from a layout that LauncherModel.loadLayout builds.
 */
package extend.bean;

import com.android.launcher3.FolderInfo;
import com.android.launcher3.ShortcutInfo;

import extend.net.bean.StreamAppLayout;

import java.util.ArrayList;

/**
 * The apps page as the launcher builds it from its assets, the installed apps and the history: the
 * same model as StreamAppLayout under the names the list loader uses. The title is the version, the
 * subtitle the up mode, the shortcuts the loose apps, the folders the categories, the extra
 * shortcuts the history apps; an enabled one is the page's initial data.
 */
public class LauncherBackup extends StreamAppLayout {

    /**
     * Sets the same flag that loadLayout sets with setInit(true).
     */
    public void setEnabled(boolean enabled) {
        setInit(enabled);
    }

    /**
     * The title is stored as the layout's version, not as any display title.
     */
    public void setTitle(String title) {
        setVersion(title);
    }

    public void setSubtitle(String subtitle) {
        setUpMode(subtitle);
    }

    /**
     * Returns whatever list the layout holds, with no copy made here.
     */
    public ArrayList<ShortcutInfo> getShortcuts() {
        return getApps();
    }

    public void setShortcuts(ArrayList<ShortcutInfo> shortcuts) {
        setApps(shortcuts);
    }

    public ArrayList<FolderInfo> getFolders() {
        return getCategories();
    }

    public void setFolders(ArrayList<FolderInfo> folders) {
        setCategories(folders);
    }

    /**
     * The history apps are stored as the layout's others.
     */
    public void setExtraShortcuts(ArrayList<ShortcutInfo> shortcuts) {
        setOthers(shortcuts);
    }
}
