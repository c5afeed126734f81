/*
 * The abstract base for nodes of the favourites tree. It holds the name, type, app id, icon,
 * environments and children, and implements TreeNode on top of those fields. One description field
 * serves as the web URL, the package arguments and, for type 1, the app id. Subclasses supply
 * toJson, which VersionInfo uses to write the tree, while FavoriteDao stores only name, type, app
 * id and description. copy returns a shallow clone, so the filled-in URL can be set on the copy
 * while the stored node's own fields stay unchanged.
 */
package extend.bean;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A node of the favourites tree: a folder with children, or an item opened by type (1 app by id,
 * 2 rich URL, 3 browser URL, 4 arguments). description holds the URL or arguments, and for type 1
 * the app id. A sort index of 0 marks a favourite stored in the cache database.
 */
public abstract class TreeItem implements TreeNode, Serializable, Cloneable {
    /**
     * Also returned by getSummary as the name shown for the node.
     */
    private String name;
    /**
     * FavoriteDao sets this to true for every favourite it reads back.
     */
    private boolean canDelete;
    private int sortIndex;
    private boolean folder;
    private boolean groupExpand;
    /**
     * The single field behind getWebUrl, getPackageUrl and their setters, and what FavoriteDao
     * stores in its url column.
     */
    private String description;
    private int type;
    private String appId;
    private String icon;
    /**
     * The placeholder values TreeNode users fill into the URL or arguments. A copy made by copy()
     * shares this same map.
     */
    private HashMap<String, Environment> environments;
    /**
     * Stays null until setChilds is called. Folders keep their child nodes here.
     */
    private ArrayList<TreeItem> childs;

    public abstract JSONObject toJson();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isGroupExpand() {
        return groupExpand;
    }

    public void setGroupExpand(boolean groupExpand) {
        this.groupExpand = groupExpand;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The icon's URL; empty when the app's icon is shown. */
    public String getIcon() {
        return icon;
    }

    @Override
    public HashMap<String, Environment> getEnvironments() {
        return environments;
    }

    public void setEnvironments(HashMap<String, Environment> environments) {
        this.environments = environments;
    }

    public ArrayList<TreeItem> getChilds() {
        return childs;
    }

    public void setChilds(ArrayList<TreeItem> childs) {
        this.childs = childs;
    }

    @Override
    public String getSummary() {
        // The summary is the node's name; there is no separate summary text.
        return name;
    }

    @Override
    public String getWebUrl() {
        return description;
    }

    @Override
    public void setWebUrl(String webUrl) {
        // Writes the same field as setPackageUrl, so whichever is called last wins. For example,
        // setWebUrl("a") followed by setPackageUrl("b") makes both getters return "b".
        description = webUrl;
    }

    @Override
    public String getPackageUrl() {
        return description;
    }

    @Override
    public void setPackageUrl(String packageUrl) {
        description = packageUrl;
    }

    /** A shallow copy: the environments and children are shared. */
    @Override
    public TreeNode copy() {
        // Object.clone copies each field reference. Setting description on the copy leaves this
        // node alone, but changing the shared environments map or childs list changes both.
        try {
            return (TreeNode) clone();
        } catch (CloneNotSupportedException e) {
            // This can't happen, because the class implements Cloneable, so the exception is
            // rethrown as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
