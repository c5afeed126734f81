/*
 * A serializable record of one opened app. AppInfoDao reads and writes it in app_info, and
 * LauncherUtil builds it from the service.
 */
package extend.bean;

import java.io.Serializable;

/**
 * An opened app as the history keeps it: name holds the app id (quick apps with the
 * "__QUICK_APP__" prefix), path its display name, id the time it was last opened.
 */
public class AppInfo implements Serializable {
    /**
     * AppInfoDao sorts rows by this value in ascending order, so an app opened later comes later
     * in the list.
     */
    private long id;
    /**
     * This is the key AppInfoDao deletes by. LauncherUtil uses it as the shortcut's app id and
     * returns no shortcut when it is empty.
     */
    private String name;
    private String path;
    private String summary;
    /** The app's category: its name and id. */
    private String label;
    private String alias;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
