/*
 * Keeps the apps page's model in two lists, loose shortcuts and folders, and mirrors them into a
 * grid and, while one is open, a folder dialog. Layouts and single apps enter through bind,
 * addToCategory and addToOpenFolder. All three go through addApps and findFolder and end in
 * refresh. New items are written to the database by runnables posted to the model's worker
 * handler, so the worker runs those writes in the order they were posted. refresh is the only
 * place that copies the lists into the adapters and rebuilds Launcher.LAUNCHER_ALL_APP_IDS, so
 * every change to the lists must end with it. Every caller shown here runs on the main thread.
 */
package com.android.launcher3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import extend.bean.AppInfo;
import extend.net.bean.StreamAppLayout;

import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.qapp.log.QuickAppHelper;
import io.dcloud.streamapps.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's apps page: its loose apps, then its folders. A tap opens an app,
 * or a folder with its apps and a button that adds apps of its category. What the page gains is
 * stored in launcher.db on the model's worker.
 */
public class AppsPage {
    /**
     * Prefix of a quick app's stream id; the rest of the id is what QuickAppHelper.buildIconUrl
     * gets.
     */
    private static final String QUICK_APP = "__QUICK_APP__";

    private final Launcher launcher;
    private final Context context;
    private final GridView view;
    /**
     * Adapter and click listener of the page grid; the folder dialog gets its own ItemsAdapter.
     */
    private final ItemsAdapter pageAdapter = new ItemsAdapter();
    private final ArrayList<ShortcutInfo> apps = new ArrayList<ShortcutInfo>();
    private final ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
    /**
     * openFolder and folderAdapter are set in showFolder and cleared together when the dialog is
     * dismissed; refresh relies on folderAdapter being non-null only while openFolder is.
     */
    private FolderInfo openFolder;
    private ItemsAdapter folderAdapter;

    public AppsPage(Launcher launcher) {
        this.launcher = launcher;
        // The worker runnables get the application context, not the activity, for their database
        // calls.
        context = launcher.getApplicationContext();
        // Inflated without a parent; Launcher adds it to the workspace as a page.
        view = (GridView) LayoutInflater.from(launcher).inflate(R.layout.apps_page, null);
        view.setAdapter(pageAdapter);
        view.setOnItemClickListener(pageAdapter);
    }

    public View getView() {
        return view;
    }

    /** The folder whose apps are shown, null when none is. */
    public FolderInfo getOpenFolder() {
        return openFolder;
    }

    /**
     * Puts layout on the page: in place of what it shows when layout is the page's initial data,
     * else the apps the page lacks beside it, folders joined by title. With stored, launcher.db
     * already holds it.
     */
    public void bind(StreamAppLayout layout, boolean stored) {
        // An init layout replaces the page and any other is merged. Example: the page holds a, and
        // a merged layout with apps [a, c] adds only c. A category Games with [c, d] then finds c
        // already on the page and adds d alone to the Games folder.
        boolean merge = !layout.isInit();
        if (!merge) {
            apps.clear();
            folders.clear();
            if (!stored) {
                // Posted before the inserts that addApps and findFolder post below, so the worker
                // empties the database before writing the new layout into it.
                LauncherModel.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LauncherAppState.getLauncherProvider().createEmptyDB();
                    }
                });
            }
        }
        // Apps and others both go loose onto the page.
        addApps(null, layout.getApps(), stored, merge);
        addApps(null, layout.getOthers(), stored, merge);
        // getCategories may be null; the loop then does nothing.
        for (int i = 0; layout.getCategories() != null && i < layout.getCategories().size(); i++) {
            FolderInfo folder = layout.getCategories().get(i);
            ArrayList<ShortcutInfo> missing = new ArrayList<ShortcutInfo>();
            for (ShortcutInfo item : folder.contents) {
                // Without merge every item counts as missing.
                if (!merge || !contains(item.streamAppId)) {
                    missing.add(item);
                }
            }
            // A stored layout recreates its folders even when they are empty. A new layout adds
            // and stores a folder only if it brings an app the page lacks.
            if (stored || !missing.isEmpty()) {
                addApps(findFolder(folder.title.toString(), folder.id, stored), missing, stored, merge);
            }
        }
        refresh();
    }

    /** Puts the app in the folder of its category (AppInfo's label; loose without one) unless the page has it. */
    public void addToCategory(AppInfo appInfo) {
        // Nothing happens when the conversion gives null or the app is already on the page, loose
        // or in any folder.
        ShortcutInfo item = LauncherUtil.createShortCutInfoFromHistoryBean(appInfo);
        if (item != null && !contains(item.streamAppId)) {
            String label = appInfo.getLabel();
            ArrayList<ShortcutInfo> added = new ArrayList<ShortcutInfo>();
            added.add(item);
            // A category folder not yet on the page is created with id 0 and stored by findFolder.
            addApps(label == null || label.length() == 0 ? null : findFolder(label, 0, false), added, false, true);
            refresh();
        }
    }

    /** Adds the apps chosen for the open folder. */
    public void addToOpenFolder(List<AppInfo> chosen) {
        // Apps the conversion turns into null are skipped, and merge in addApps then drops those
        // the page already shows. Launcher calls this only while a folder is open; with openFolder
        // null the apps would be added loose.
        ArrayList<ShortcutInfo> added = new ArrayList<ShortcutInfo>();
        for (AppInfo appInfo : chosen) {
            ShortcutInfo item = LauncherUtil.createShortCutInfoFromHistoryBean(appInfo);
            if (item != null) {
                added.add(item);
            }
        }
        addApps(openFolder, added, false, true);
        refresh();
    }

    /** Takes a shortcut off the page (launcher.db no longer holds it). */
    public void remove(ShortcutInfo item) {
        // Removal goes by ShortcutInfo equality, from the loose list and from every folder, and
        // writes nothing to the database.
        apps.remove(item);
        for (FolderInfo folder : folders) {
            folder.contents.remove(item);
        }
        refresh();
    }

    /** Every shortcut on the page, in its folders too. */
    public ArrayList<ShortcutInfo> getShortcuts() {
        // A fresh list on each call: loose apps first, then each folder's contents in folder
        // order. Changing it does not change the page.
        ArrayList<ShortcutInfo> all = new ArrayList<ShortcutInfo>(apps);
        for (FolderInfo folder : folders) {
            all.addAll(folder.contents);
        }
        return all;
    }

    /**
     * Linear scan by streamAppId over every shortcut on the page; equals is called on each item's
     * id, so those ids must be non-null.
     */
    private boolean contains(String appId) {
        for (ShortcutInfo item : getShortcuts()) {
            if (item.streamAppId.equals(appId)) {
                return true;
            }
        }
        return false;
    }

    /** The folder titled title, added to the page when there is none: with row id when stored, else stored now. */
    private FolderInfo findFolder(String title, long id, boolean stored) {
        // Titles are compared as strings, so the first folder with an equal title wins and no
        // second folder of that title is made here.
        for (FolderInfo folder : folders) {
            if (folder.title.toString().equals(title)) {
                return folder;
            }
        }
        final FolderInfo folder = new FolderInfo();
        folder.title = title;
        folder.id = id;
        folders.add(folder);
        // A new folder is stored before any item addApps posts for it, because both go through the
        // same worker queue.
        if (!stored) {
            LauncherModel.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    LauncherModel.addFolderToDatabase(context, folder);
                }
            });
        }
        return folder;
    }

    /** Adds items (with merge, those the page lacks) to folder (loose when null), storing them unless stored. */
    private void addApps(final FolderInfo folder, List<ShortcutInfo> items, boolean stored, boolean merge) {
        // A null items list adds nothing. With merge, an id already on the page is skipped,
        // including one added earlier in this same loop, so duplicates within a batch are dropped
        // too.
        for (int i = 0; items != null && i < items.size(); i++) {
            final ShortcutInfo item = items.get(i);
            if (merge && contains(item.streamAppId)) {
                continue;
            }
            if (folder == null) {
                apps.add(item);
            } else {
                folder.contents.add(item);
            }
            // Items without an icon get the launcher's default bitmap, shown until the grid's
            // image loader replaces it.
            if (item.getIcon() == null) {
                item.setIcon(launcher.getDefaultAppIcon());
            }
            if (!stored) {
                // folder.id is read when the runnable runs, after the folder's own insert that
                // findFolder posted earlier. Loose items go to CONTAINER_DESKTOP.
                LauncherModel.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LauncherModel.addItemToDatabase(context, item, folder == null ? LauncherProvider.CONTAINER_DESKTOP : folder.id);
                    }
                });
            }
        }
    }

    private void refresh() {
        // Loose apps come before folders in the grid.
        ArrayList<Object> items = new ArrayList<Object>(apps);
        items.addAll(folders);
        // The adapters get new lists, so their data changes only here and never when apps, folders
        // or a folder's contents are edited.
        pageAdapter.setItems(items);
        if (folderAdapter != null) {
            folderAdapter.setItems(new ArrayList<Object>(openFolder.contents));
        }
        // Rebuilt from scratch so that removed apps leave the set. Launcher.recordHistory reads it
        // on the worker to decide whether an opened app needs its category.
        Launcher.LAUNCHER_ALL_APP_IDS.clear();
        for (ShortcutInfo item : getShortcuts()) {
            Launcher.LAUNCHER_ALL_APP_IDS.add(item.streamAppId);
        }
    }

    /**
     * Builds a dialog over the page. Its add button opens the category's app list, whose result
     * Launcher passes back to addToOpenFolder while this folder is still open.
     */
    private void showFolder(final FolderInfo folder) {
        View content = LayoutInflater.from(launcher).inflate(R.layout.apps_folder, null);
        ((TextView) content.findViewById(R.id.folderTitle)).setText(folder.title);
        folderAdapter = new ItemsAdapter();
        GridView grid = (GridView) content.findViewById(R.id.folderGrid);
        grid.setAdapter(folderAdapter);
        grid.setOnItemClickListener(folderAdapter);
        content.findViewById(R.id.folderAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launcher.startAppList(folder.title.toString());
            }
        });
        // openFolder must be set before refresh so that the new folderAdapter is filled with this
        // folder's apps.
        openFolder = folder;
        refresh();
        Dialog folderDialog = new Dialog(launcher);
        folderDialog.setContentView(content);
        folderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing both lets refresh skip the folder grid, and makes Launcher ignore an
                // app-list result that arrives after the dialog has closed.
                openFolder = null;
                folderAdapter = null;
            }
        });
        folderDialog.show();
    }

    /** Apps and folders in a grid: an icon over a title. */
    private class ItemsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * A mixed list of ShortcutInfo and FolderInfo; anything else would fail the ShortcutInfo
         * cast in getView and onItemClick.
         */
        private List<Object> items = new ArrayList<Object>();

        void setItems(List<Object> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions stand in for ids, since the lists carry no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; otherwise a row is inflated against parent without being
            // attached to it.
            if (convertView == null) {
                convertView = LayoutInflater.from(launcher).inflate(R.layout.apps_page_item, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.appIcon);
            TextView title = (TextView) convertView.findViewById(R.id.appTitle);
            Object item = items.get(position);
            if (item instanceof FolderInfo) {
                title.setText(((FolderInfo) item).title);
                icon.setImageResource(R.drawable.launcher_favorite_goup_icon_close);
            } else {
                ShortcutInfo shortcut = (ShortcutInfo) item;
                title.setText(shortcut.title);
                // The stored bitmap shows at once, and the loader then fetches the icon from url.
                // Example: streamAppId __QUICK_APP__abc gives QuickAppHelper.buildIconUrl the id
                // abc, while any other id goes to Launcher.getIconUrl whole.
                icon.setImageBitmap(shortcut.getIcon());
                String url = shortcut.streamAppId.startsWith(QUICK_APP)
                        ? QuickAppHelper.buildIconUrl(launcher, shortcut.streamAppId.substring(QUICK_APP.length()))
                        : launcher.getIconUrl(shortcut.streamAppId);
                ImageLoader.getInstance().displayImage(url, icon, ImageLoaderUtil.getIconDisplayOptions(launcher));
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = items.get(position);
            if (item instanceof FolderInfo) {
                showFolder((FolderInfo) item);
            } else {
                // Launcher.startApplicationUnStoreup also records the app in the history.
                launcher.startApplicationUnStoreup(((ShortcutInfo) item).streamAppId);
            }
        }
    }
}
