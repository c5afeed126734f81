/*
 * Shows the launcher's favorites as a swipeable expandable list and opens the favorite the user
 * taps. The constructor builds the list and its adapter, then posts a FavoritesLoader to the
 * CacheManager handler. The loader puts the default favorites first, minus those the user deleted,
 * then the stored favorites. It sends the merged list back as a Message to FavoritesHandler, which
 * calls setFavorites or finishLoading. Swipe deletion removes a row from the adapter at once and
 * records the deletion on the CacheManager handler. Taps are dispatched by item type, and types 2
 * and 4 may first wait in a location dialog before launching.
 */
package extend.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.android.launcher3.Launcher;
import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import extend.assist.AuditManager;
import extend.assist.CacheManager;
import extend.assist.FavoriteManager;
import extend.bean.Environment;
import extend.bean.TreeItem;
import extend.bean.TreeNode;
import extend.bean.VersionInfo;
import extend.launch.AddressHelper;
import extend.ui.swipemenulistview.MenuCreator;
import extend.ui.swipemenulistview.SwipeMenu;
import extend.ui.swipemenulistview.SwipeMenuAdapter;
import extend.ui.swipemenulistview.SwipeMenuExpandableListView;
import extend.ui.swipemenulistview.SwipeMenuItem;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ReflectUtils;
import io.dcloud.js.geolocation.amap.AMapGeoManager;
import io.dcloud.streamapps.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Owns the favorites view, its adapter, a loading dialog and the location-wait state. The
 * adapter's groupIndex tracks how many default favorites sit at the front of the list and is
 * shared by loading, deletion and insertion.
 */
public class FavoritePanel {
    private Launcher launcher;
    private View favoriteView;
    private SwipeMenuExpandableListView expandableListView;
    private FavoritesAdapter adapter;
    /**
     * FavoritesHandler created with the no-argument Handler constructor, so it is bound to the
     * looper of the thread that constructs the panel; results from the loader arrive here.
     */
    private Handler handler = null;
    /**
     * Set by loadFavorites before a loader is posted and cleared by setFavorites or finishLoading,
     * so a second load cannot be posted while one is pending.
     */
    private boolean isLoading = false;

    private Dialog loadingDialog;
    private ImageView loadingImage;
    /**
     * Created by initLoadingDialog and reused by startLocationWait for the location spinner, which
     * builds its own only when this is null.
     */
    private Animation rotateAnimation;

    /**
     * Created on the first location wait and then reused; its cancel listener is replaced on each
     * wait.
     */
    private Dialog locationDialog = null;
    private AMapLocationClient locationClient;
    private AMapLocationListener locationListener;
    /**
     * Time the location dialog was shown, used to keep the dialog up for at least 300 ms before
     * launching.
     */
    private long locationStartTime;
    private ImageView locationAnimationView;
    /**
     * Held in a field while registered with the launcher through addOnResumeCallback after the
     * address dialog is confirmed.
     */
    private Runnable resumeCallback;

    /**
     * initView must run before loadFavorites, because the loader's result calls setFavorites,
     * which uses the adapter that initView creates.
     */
    public FavoritePanel(Launcher launcher) {
        this.launcher = launcher;
        this.handler = new FavoritesHandler(this);
        initView();
        initLoadingDialog();
        loadFavorites();
    }

    /**
     * Configures the list, wires its expand, collapse, swipe-menu and click listeners, and
     * attaches the adapter once.
     */
    private void initView() {
        favoriteView = LayoutInflater.from(launcher).inflate(R.layout.favorite_layout, null);
        expandableListView = (SwipeMenuExpandableListView) favoriteView.findViewById(R.id.expandableListView);
        expandableListView.setSwipeDirection(1);
        expandableListView.setDividerHeight(0);
        // Context.getDrawable(int) exists only from API 21, so older releases go through
        // Resources.getDrawable; the transparent drawable with zero height hides the group and
        // child dividers.
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = launcher.getDrawable(R.drawable.transparent);
        } else {
            drawable = launcher.getResources().getDrawable(R.drawable.transparent);
        }
        expandableListView.setDivider(drawable);
        expandableListView.setChildDivider(drawable);
        expandableListView.setGroupIndicator(null);
        // Keeps at most one group expanded: expanding one collapses every other group. The expand
        // flag is stored on each TreeItem because getGroupView reads it to pick the arrow, the
        // folder icon and the bottom divider.
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (adapter != null) {
                    int groupCount = adapter.getGroupCount();
                    for (int i = 0; i < groupCount; i++) {
                        if (groupPosition != i) {
                            expandableListView.collapseGroup(i);
                            TreeItem treeItem = adapter.getItems().get(i);
                            treeItem.setGroupExpand(false);
                        } else {
                            TreeItem treeItem = adapter.getItems().get(i);
                            treeItem.setGroupExpand(true);
                        }
                    }
                    // Redraws the groups so the icons and dividers match the new flags.
                    adapter.notifyDataSetChanged();
                }
            }
        });
        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Clears the stored flag so the collapsed group is drawn with the closed icon and
                // arrow.
                if (adapter != null) {
                    TreeItem treeItem = adapter.getItems().get(groupPosition);
                    treeItem.setGroupExpand(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Each swipe menu has a single red item, so index 0 is the only index the click listener
        // below acts on.
        MenuCreator menuCreator = new MenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem menuItem = new SwipeMenuItem(ReflectUtils.getApplicationContext());
                menuItem.setTitle("取消收藏");
                menuItem.setDescription("取消收藏");
                menuItem.setTitleSize(13);
                menuItem.setTitleColor(Color.WHITE);
                menuItem.setBackground(new ColorDrawable(Color.parseColor("#FF3B30")));
                // The width is given in pixels converted from 80 dp with the launcher's display
                // metrics.
                menuItem.setWidth(PdrUtil.pxFromDp(80f, launcher.getResources().getDisplayMetrics()));
                menu.addMenuItem(menuItem);
            }
        };
        expandableListView.setMenuCreator(menuCreator);
        expandableListView.setOnMenuItemClickListener(new SwipeMenuExpandableListView.OnMenuItemClickListener() {
            @Override
            public boolean onChildMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        if (adapter != null) {
                            final TreeItem item = adapter.getItems().get(groupPosition).getChilds().remove(childPosition);
                            // Without a CacheManager handler the row leaves the view but the
                            // deletion is not recorded.
                            if (CacheManager.getHandler() != null) {
                                CacheManager.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Items with sortIndex 0 are deleted from the favorite DAO
                                        // by their description. Any other item is recorded through
                                        // FavoriteManager.addDeletedItem, the list that
                                        // loadLocalFavorites later filters the default tree with.
                                        if (item.getSortIndex() == 0) {
                                            CacheManager.getInstance().getDao().getFavoriteDao().deleteByUrl(item.getDescription());
                                        } else {
                                            FavoriteManager.getInstance(launcher).addDeletedItem(item);
                                        }
                                    }
                                });
                            }
                            // The data list has already changed; the swipe menu is closed first
                            // and the list is redrawn 360 ms later.
                            expandableListView.closeMenu();
                            expandableListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            }, 360);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        if (adapter != null) {
                            final TreeItem item = adapter.remove(position);
                            if (CacheManager.getHandler() != null) {
                                CacheManager.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same rule as for children: sortIndex 0 deletes from the
                                        // DAO by description, anything else is recorded as a
                                        // deleted default.
                                        if (item.getSortIndex() == 0) {
                                            CacheManager.getInstance().getDao().getFavoriteDao().deleteByUrl(item.getDescription());
                                        } else {
                                            FavoriteManager.getInstance(launcher).addDeletedItem(item);
                                        }
                                    }
                                });
                            }
                            expandableListView.closeMenu();
                            expandableListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            }, 360);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // A child row is launched through handleItemClick, whose true result for a known type
        // consumes the click.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (adapter != null) {
                    TreeItem item = adapter.getItems().get(groupPosition).getChilds().get(childPosition);
                    if (item != null) {
                        return handleItemClick(item);
                    }
                }
                return false;
            }
        });
        // Folders fall through with false, which lets the ExpandableListView expand or collapse
        // them and so triggers the listeners above. Non-folder groups of a known type are launched
        // and consume the click, so they never expand.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (adapter != null) {
                    TreeItem item = adapter.getItems().get(groupPosition);
                    if (item != null && !item.isFolder()) {
                        return handleItemClick(item);
                    }
                }
                return false;
            }
        });
        // The adapter is created and attached only once, here.
        if (adapter == null) {
            adapter = new FavoritesAdapter(launcher);
            expandableListView.setAdapter(adapter);
        }
    }

    /**
     * The spinner turns 720 degrees about its centre every 1200 ms, repeating without end (repeat
     * count -1): two turns every 1.2 s, or 600 degrees per second. The dialog can be cancelled
     * with back.
     */
    private void initLoadingDialog() {
        loadingDialog = new Dialog(launcher, R.style.loading_dialog);
        View view = LayoutInflater.from(launcher).inflate(R.layout.app_list_load_layout, null);
        loadingImage = (ImageView) view.findViewById(R.id.progress);
        loadingDialog.setCancelable(true);
        loadingDialog.setContentView(view);
        rotateAnimation = new RotateAnimation(0f, 720f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1200);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setRepeatMode(Animation.RESTART);
    }

    /**
     * Posts one loader on the CacheManager thread. The loader holds the application context and
     * only a soft reference to the panel's handler.
     */
    private void loadFavorites() {
        if (!isLoading) {
            isLoading = true;
            if (CacheManager.getHandler() != null) {
                CacheManager.getHandler().post(new FavoritesLoader(launcher, handler));
            }
        }
    }

    /**
     * Runs on the handler's thread with the merged list. groupIndex is set before the data so that
     * later insertions land just after the defaults; for example, 3 defaults give groupIndex 3.
     */
    public void setFavorites(List<TreeItem> data, int defaultFavoritesSize) {
        isLoading = false;
        adapter.setGroupIndex(defaultFavoritesSize);
        adapter.setData(data);
        hideLoadingDialog();
    }

    /**
     * Called when the load produced nothing or failed; the adapter keeps whatever data it already
     * had.
     */
    public void finishLoading() {
        isLoading = false;
        hideLoadingDialog();
    }

    /**
     * Stops the spinner and dismisses the dialog only if it is showing. destroy calls this before
     * nulling the fields it reads.
     */
    private void hideLoadingDialog() {
        if (loadingImage != null) {
            loadingImage.clearAnimation();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Null items are ignored; the adapter replaces any entry with the same description and inserts
     * the item after the defaults.
     */
    public void addFavorite(TreeItem item) {
        if (adapter != null && item != null) {
            adapter.addOrReplace(item);
        }
    }

    public void closeOpenMenus() {
        if (expandableListView != null) {
            expandableListView.closeMenu();
        }
    }

    /**
     * Dispatches on item type: 1, 2 and 4 launch inside the launcher when AuditManager.isAudit()
     * is true, and otherwise open in a browser; 3 opens BrowserActivity. Every known type returns
     * true; a null item or any other type returns false, which leaves the click to the list.
     */
    private boolean handleItemClick(TreeItem item) {
        if (item != null) {
            if (1 == item.getType()) {
                // The start-from marker is set on the launcher's intent only around the launch
                // call, and clearStartFrom in finally removes it even when the launch throws.
                if (AuditManager.getInstance(launcher).isAudit()) {
                    try {
                        markStartFromFavorites();
                        launcher.startApplicationUnStoreup(item.getAppId());
                    } catch (Exception e) {
                        // a failed launch is ignored
                    } finally {
                        clearStartFrom();
                    }
                } else {
                    // The item's name and app id are passed to resolveUrl, and the browser is
                    // opened only when a non-empty URL comes back.
                    String orignalAppUrl = item.getName();
                    final String resolveUrl = AuditManager.getInstance(launcher).resolveUrl(orignalAppUrl, item.getAppId());
                    if (!TextUtils.isEmpty(resolveUrl)) {
                        AuditManager.getInstance(launcher).openBrowser(launcher, resolveUrl);
                    }
                }
                return true;
            } else if (2 == item.getType()) {
                if (AuditManager.getInstance(launcher).isAudit()) {
                    try {
                        markStartFromFavorites();
                        // A non-empty map from copyCurrentLocationKeys means the item needs a
                        // current location: the dialog is shown and locating starts before
                        // launching. An empty or null map launches at once.
                        HashMap<String, Environment> environments = AddressHelper.copyCurrentLocationKeys(item.getEnvironments(), null);
                        if (environments != null && environments.size() > 0) {
                            // Shows the dialog and records locationStartTime before the location
                            // client starts, so the 300 ms minimum counts from when the dialog
                            // appears.
                            startLocationWait(item, environments, null);
                            locationListener = new AMapLocationListener() {
                                @Override
                                public void onLocationChanged(AMapLocation location) {
                                    // The listener unregisters itself first, so a later location
                                    // update cannot launch the item a second time.
                                    locationClient.unRegisterLocationListener(locationListener);
                                    AddressHelper.fillLocationValues(item, environments, location);
                                    long currentTime = System.currentTimeMillis();
                                    // keep the location dialog visible for at least 300 ms
                                    if (currentTime - locationStartTime < 300) {
                                        // If the location arrives 120 ms after the dialog
                                        // appeared, the launch is posted 300 − 120 = 180 ms later
                                        // on the animation view. Arriving after 300 ms or more
                                        // launches at once.
                                        locationAnimationView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLocationDialog();
                                                launchWithDialog(item, null);
                                            }
                                        }, 300 - (currentTime - locationStartTime));
                                    } else {
                                        hideLocationDialog();
                                        launchWithDialog(item, null);
                                    }
                                }
                            };
                            // The listener is stored in its field before locating starts, so the
                            // dialog's cancel listener can unregister whichever listener is
                            // current.
                            locationClient = AMapGeoManager.getInstance(launcher).startLocating(false, 2000, locationListener);
                        } else {
                            launchWithDialog(item, null);
                        }
                    } catch (Exception e) {
                        // a failed launch is ignored
                    } finally {
                        clearStartFrom();
                    }
                } else {
                    // Outside audit mode the item's description is opened as the URL.
                    String url = item.getDescription();
                    AuditManager.getInstance(launcher).openBrowser(launcher, url);
                }
                return true;
            } else if (4 == item.getType()) {
                if (AuditManager.getInstance(launcher).isAudit()) {
                    try {
                        markStartFromFavorites();
                        HashMap<String, Environment> environments = AddressHelper.copyCurrentLocationKeys(item.getEnvironments(), null);
                        if (environments != null && environments.size() > 0) {
                            startLocationWait(item, environments, null);
                            locationListener = new AMapLocationListener() {
                                @Override
                                public void onLocationChanged(AMapLocation location) {
                                    locationClient.unRegisterLocationListener(locationListener);
                                    AddressHelper.fillLocationValues(item, environments, location);
                                    long currentTime = System.currentTimeMillis();
                                    if (currentTime - locationStartTime < 300) {
                                        locationAnimationView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLocationDialog();
                                                launchAppWithDialog(item, null);
                                            }
                                        }, 300 - (currentTime - locationStartTime));
                                    } else {
                                        hideLocationDialog();
                                        launchAppWithDialog(item, null);
                                    }

                                }
                            };
                            locationClient = AMapGeoManager.getInstance(launcher).startLocating(false, 2000, locationListener);
                        } else {
                            launchAppWithDialog(item, null);
                        }
                    } catch (Exception e) {
                        // a failed launch is ignored
                    } finally {
                        clearStartFrom();
                    }
                } else {
                    String url = item.getDescription();
                    AuditManager.getInstance(launcher).openBrowser(launcher, url);
                }
                return true;
            } else if (3 == item.getType()) {
                // The description is passed as the "WebUrl" extra, and the slide-in animation
                // replaces the default activity transition.
                Intent intent = new Intent(launcher, BrowserActivity.class);
                intent.putExtra("WebUrl", item.getDescription());
                launcher.startActivity(intent);
                launcher.overridePendingTransition(R.anim.dcloud_slide_right_in, R.anim.dcloud_slide_static);
                return true;
            }
        }
        return false;
    }

    private void openRichUrl(String appId, String appUrl) {
        launcher.startApplicationByRichUrl(appId, appUrl);
    }

    public View getView() {
        return favoriteView;
    }

    /**
     * Puts 8 under "__start_from__" on the launcher's own intent; clearStartFrom removes it again.
     * Both do nothing when the launcher or its intent is null.
     */
    private void markStartFromFavorites() {
        if (launcher != null && launcher.getIntent() != null) {
            launcher.getIntent().putExtra("__start_from__", 8);
        }
    }

    private void clearStartFrom() {
        if (launcher != null && launcher.getIntent() != null) {
            launcher.getIntent().removeExtra("__start_from__");
        }
    }

    /**
     * checkAddressSettings returns a pair. A non-zero first value launches at once, using the
     * returned node when there is one and the original node otherwise. With zero, the launch is
     * left to the dialog listener: cancel opens the node at once, while OK defers the launch to a
     * resume callback that fills the home and work addresses first.
     */
    private void launchWithDialog(final TreeNode originNode, final HashMap<String, Environment> environments) {
        Pair<Integer, TreeNode> pair = AddressHelper.checkAddressSettings(launcher, originNode, originNode.getEnvironments(), environments, new AddressHelper.AddressDialogListener() {
            @Override
            public void onDialogCancel(TreeNode realNode) {
                openRichUrl(realNode.getAppId(), realNode.getWebUrl());
            }

            @Override
            public void onDialogOk(final TreeNode realNode, final HashMap<String, Environment> environments) {
                // The callback is kept in resumeCallback and handed to the launcher, so the launch
                // runs when the launcher invokes its resume callbacks, not here.
                resumeCallback = new Runnable() {
                    @Override
                    public void run() {
                        AddressHelper.fillHomeWorkAddresses(launcher, realNode,environments);
                        openRichUrl(realNode.getAppId(), realNode.getWebUrl());
                    }
                };
                launcher.addOnResumeCallback(resumeCallback);
            }
        });
        if (pair.first != 0) {
            TreeNode realNode = pair.second != null ? pair.second : originNode;
            openRichUrl(realNode.getAppId(), realNode.getWebUrl());
        }
    }

    /**
     * Same address decision as launchWithDialog, but every branch launches through
     * startApplicationByArguments with the node's package URL.
     */
    private void launchAppWithDialog(final TreeNode originNode, final HashMap<String, Environment> environments) {
        Pair<Integer, TreeNode> pair = AddressHelper.checkAddressSettings(launcher, originNode, originNode.getEnvironments(), environments, new AddressHelper.AddressDialogListener() {
            @Override
            public void onDialogCancel(TreeNode realNode) {
                launcher.startApplicationByArguments(realNode.getAppId(), realNode.getPackageUrl());
            }

            @Override
            public void onDialogOk(final TreeNode realNode, final HashMap<String, Environment> environments) {
                resumeCallback = new Runnable() {
                    @Override
                    public void run() {
                        AddressHelper.fillHomeWorkAddresses(launcher, realNode,environments);
                        launcher.startApplicationByArguments(realNode.getAppId(), realNode.getPackageUrl());
                    }
                };
                launcher.addOnResumeCallback(resumeCallback);
            }
        });
        if (pair.first != 0) {
            TreeNode realNode = pair.second != null ? pair.second : originNode;
            launcher.startApplicationByArguments(realNode.getAppId(), realNode.getPackageUrl());
        }
    }

    /**
     * The third map is what a cancelled wait passes on to the launch methods; both callers pass
     * null. item is used by the cancel listener to choose the launch path by its type.
     */
    private void startLocationWait(TreeItem item, final HashMap<String, Environment> environments, final HashMap<String, Environment> jsonArray) {
        // Normally the animation built in initLoadingDialog is reused. This 4000 ms version, 180
        // degrees per second, is built only when that field is null.
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0f, 720f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(4000);
            rotateAnimation.setRepeatCount(-1);
            rotateAnimation.setRepeatMode(Animation.RESTART);
        }
        // The cancel listener is set on each call, so cancelling launches the item of this wait.
        if (locationDialog == null) {
            locationDialog = new ProgressDialog(launcher, R.style.locationDialog);
        }
        // Cancelling stops the location client and unregisters the current listener, fills the
        // environments with a null location, then launches by type: 2 opens the rich URL and 4
        // starts the app.
        locationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (locationClient != null) {
                    if (locationListener != null) {
                        locationClient.unRegisterLocationListener(locationListener);
                    }
                    locationClient.stopLocation();
                }
                AddressHelper.fillLocationValues(item, environments, null);
                if (2 == item.getType()) {
                    launchWithDialog(item, jsonArray);
                } else if (4 == item.getType()) {
                    launchAppWithDialog(item, jsonArray);
                }
            }
        });
        // A dialog already showing is left as it is. Otherwise the start time is taken just before
        // show(), and the content view is set after show() with the spinner started on it.
        if (!locationDialog.isShowing()) {
            View view = LayoutInflater.from(launcher).inflate(R.layout.location_dialog, null);
            locationStartTime = System.currentTimeMillis();
            locationDialog.show();
            locationDialog.setContentView(view);
            locationAnimationView = (ImageView) view.findViewById(R.id.dialogAnimation);
            locationAnimationView.setVisibility(View.VISIBLE);
            locationAnimationView.startAnimation(rotateAnimation);
        }
    }

    /**
     * Cancels the animation and hides the spinner before dismissing, so a reused dialog starts
     * from a hidden spinner until startLocationWait shows it again.
     */
    private void hideLocationDialog() {
        if (locationAnimationView != null) {
            rotateAnimation.cancel();
            locationAnimationView.clearAnimation();
            locationAnimationView.setVisibility(View.GONE);

        }
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
    }

    /**
     * Removes messages already queued on the handler, so a pending load result is not delivered
     * after this point. hideLoadingDialog runs before its dialog and image fields are nulled.
     */
    public void destroy() {
        launcher = null;
        favoriteView = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        expandableListView = null;
        hideLoadingDialog();
        loadingDialog = null;
        loadingImage = null;
        rotateAnimation = null;
    }

    /**
     * Adapts the top-level TreeItem list to groups and each item's children to child rows.
     * groupIndex is the number of default favorites at the front and the position where new
     * favorites are inserted.
     */
    private class FavoritesAdapter extends SwipeMenuAdapter {
        private Launcher launcher;
        private ArrayList<TreeItem> items = new ArrayList<>();
        private LayoutInflater inflater;
        private int groupIndex;
        /**
         * When an icon fails to load and StringConst allows a host change, the image is requested
         * again from the changed host.
         */
        ImageLoadingListener imageListener = new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                // retry once on the alternate host
                if (StringConst.canChangeHost(imageUri) && view instanceof ImageView) {
                    imageUri = StringConst.changeHost(imageUri);
                    // The retry passes no listener, so a second failure does not trigger another
                    // retry.
                    ImageLoader.getInstance().displayImage(imageUri, (ImageView) view, ImageLoaderUtil.getIconDisplayOptions(view.getContext()));
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, final View view,
                                          Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

        };

        public FavoritesAdapter(Launcher launcher) {
            this.launcher = launcher;
            this.inflater = LayoutInflater.from(launcher);
        }

        public ArrayList<TreeItem> getItems() {
            return items;
        }

        public void setGroupIndex(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        /** Takes the item at position off the list; a default's removal lowers groupIndex. */
        public TreeItem remove(int position) {
            // A default favorite sits before groupIndex, so removing it lowers the count. With
            // groupIndex 3, removing position 1 gives 2, while removing position 5 leaves 3.
            if (position < groupIndex) {
                groupIndex--;
            }
            return items.remove(position);
        }

        /**
         * The list is replaced only when the new list is non-null and its size differs from the
         * current one. An empty adapter given 4 items takes them, but 4 current items given
         * another 4 are kept as they are.
         */
        public void setData(List<TreeItem> favoriteItems) {
            boolean dataChanged = false;
            if (items == null) {
                items = new ArrayList<>();
            }
            if (favoriteItems != null && items.size() != favoriteItems.size()) {
                dataChanged = true;
            }
            if (dataChanged) {
                if (items.size() > 0) {
                    items.clear();
                }
                // The adapter copies the references into its own list, so later changes to the
                // caller's list do not reach the adapter.
                items.addAll(favoriteItems);
                notifyDataSetChanged();
            }
        }

        /**
         * An existing entry with the same description (URL) is removed first (see remove), and the item is then
         * inserted at groupIndex, the first position after the default favorites. For example,
         * with 3 defaults, a new favorite goes to index 3.
         */
        public void addOrReplace(TreeItem item) {
            if (item != null) {
                if (items == null) {
                    items = new ArrayList<>();
                }
                // An empty list takes the item at index 0 whatever groupIndex holds.
                if (items.size() == 0) {
                    items.add(item);
                    notifyDataSetChanged();
                } else {
                    // Matches by description and removes only the first match.
                    // item.getDescription() must be non-null, since equals is called on it.
                    for (int i = 0; i < items.size(); i++) {
                        if (item.getDescription().equals(items.get(i).getDescription())) {
                            // Going through remove keeps groupIndex right. With groupIndex 3 and a
                            // match at index 1, groupIndex becomes 2 and the new item is inserted
                            // at 2.
                            remove(i);
                            break;
                        }
                    }
                    // groupIndex must not exceed the list size at this point, or ArrayList.add
                    // throws.
                    items.add(groupIndex, item);
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Returns null when there are no groups or the group has no child list.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (items == null || items.size() == 0) {
                return null;
            } else {
                return items.get(groupPosition).getChilds() == null ? null : items.get(groupPosition).getChilds().get(childPosition);
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            if (items == null || items.size() == 0) {
                return 0;
            } else {
                return items.get(groupPosition).getChilds() == null ? childPosition : items.get(groupPosition).getChilds().get(childPosition).hashCode();
            }

        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (items == null || items.size() == 0) {
                return 0;
            } else {
                return items.get(groupPosition).getChilds() == null ? 0 : items.get(groupPosition).getChilds().size();
            }

        }

        /**
         * Reuses a recycled row through its tag holder; only the icon, title and bottom divider
         * are bound here.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            FavoriteViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.favorite_expandable_listview_child_item, null);
                viewHolder = new FavoriteViewHolder();
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.favorite_child_icon);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.favorite_child_title);
                viewHolder.topDivider = convertView.findViewById(R.id.favorite_child_top_divider);
                viewHolder.bottomDivider = convertView.findViewById(R.id.favorite_child_bottom_divider);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FavoriteViewHolder) convertView.getTag();
            }
            TreeItem item = items.get(groupPosition).getChilds().get(childPosition);
            // The bottom divider shows only under the last child; with 3 children, only
            // childPosition 2 shows it. INVISIBLE keeps the space the divider takes.
            if (items.get(groupPosition).getChilds().size() - 1 == childPosition) {
                viewHolder.bottomDivider.setVisibility(View.VISIBLE);
            } else {
                viewHolder.bottomDivider.setVisibility(View.INVISIBLE);
            }
            // Type 3 always uses the built-in web icon. Otherwise the item's own icon URL is used,
            // or, when that is empty, the launcher's icon URL for its app id.
            if (3 == item.getType()) {
                viewHolder.iconView.setImageResource(R.drawable.launcher_favorite_web);
            } else if (!TextUtils.isEmpty(item.getIcon())) {
                ImageLoader.getInstance().displayImage(item.getIcon(), viewHolder.iconView, ImageLoaderUtil.getIconDisplayOptions(launcher.that),imageListener);
            } else {
                String iconUrl = launcher.getIconUrl(item.getAppId());
                ImageLoader.getInstance().displayImage(iconUrl, viewHolder.iconView, ImageLoaderUtil.getIconDisplayOptions(launcher.that),imageListener);
            }
            viewHolder.titleView.setText(item.getName());
            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return items.get(groupPosition).hashCode();
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        /**
         * The whole binding is wrapped in a try; an exception is printed and the view is returned
         * as far as it got.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            FavoriteViewHolder viewHolder;
            try {
                if (convertView != null) {
                    viewHolder = (FavoriteViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.favorite_expandable_listview_group_item, null);
                    viewHolder = new FavoriteViewHolder();
                    viewHolder.iconView = (ImageView) convertView.findViewById(R.id.favorite_group_icon);
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.favorite_group_title);
                    viewHolder.topDivider = convertView.findViewById(R.id.favorite_group_top_divider);
                    viewHolder.bottomDivider = convertView.findViewById(R.id.favorite_group_bottom_divider);
                    viewHolder.expandView = (ImageView) convertView.findViewById(R.id.favorite_group_expand);
                    convertView.setTag(viewHolder);
                }
                TreeItem group = items.get(groupPosition);
                // The first group hides its top divider; the last group, or any expanded group,
                // shows its bottom divider.
                if (groupPosition == 0) {
                    viewHolder.topDivider.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.topDivider.setVisibility(View.VISIBLE);
                }
                if (items.size() - 1 == groupPosition) {
                    viewHolder.bottomDivider.setVisibility(View.VISIBLE);
                } else if (group.isGroupExpand()) {
                    viewHolder.bottomDivider.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.bottomDivider.setVisibility(View.INVISIBLE);
                }
                viewHolder.expandView.setImageResource(group.isGroupExpand() ? R.drawable.launcher_favorite_goup_collapse : R.drawable.launcher_favorite_goup_expand);
                // The expand arrow is shown only for groups that have at least one child.
                if (group.getChilds() != null && group.getChilds().size() > 0) {
                    viewHolder.expandView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.expandView.setVisibility(View.GONE);
                }
                // Folders show an open or closed folder icon by their expand flag. Other groups
                // get icons the same way as child rows.
                if (group.isFolder()) {
                    if (group.isGroupExpand()) {
                        viewHolder.iconView.setImageResource(R.drawable.launcher_favorite_goup_icon_open);
                    } else {
                        viewHolder.iconView.setImageResource(R.drawable.launcher_favorite_goup_icon_close);
                    }
                } else {
                    if (3 == group.getType()) {
                        viewHolder.iconView.setImageResource(R.drawable.launcher_favorite_web);
                    } else if (!TextUtils.isEmpty(group.getIcon())) {
                        ImageLoader.getInstance().displayImage(group.getIcon(), viewHolder.iconView, ImageLoaderUtil.getIconDisplayOptions(launcher.that),imageListener);
                    } else {
                        String iconUrl = launcher.getIconUrl(group.getAppId());
                        ImageLoader.getInstance().displayImage(iconUrl, viewHolder.iconView, ImageLoaderUtil.getIconDisplayOptions(launcher.that),imageListener);
                    }
                }
                viewHolder.titleView.setText(group.getName());
                // The bold flag is set in both branches because recycled rows keep the paint state
                // of the item they showed before.
                if (group.isFolder()) {
                    viewHolder.titleView.getPaint().setFakeBoldText(true);
                } else {
                    viewHolder.titleView.getPaint().setFakeBoldText(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Only items marked isCanDelete show the swipe delete menu, at group and child level
         * alike.
         */
        @Override
        public boolean isGroupSwipeEnabled(int groupPosition) {
            return items.get(groupPosition).isCanDelete();
        }

        @Override
        public boolean isChildSwipeEnabled(int groupPosition, int childPosition) {
            return items.get(groupPosition).getChilds().get(childPosition).isCanDelete();
        }

    }

    /**
     * Holder kept in a row's tag. expandView is set only for group rows and stays null in child
     * rows.
     */
    class FavoriteViewHolder {
        ImageView iconView;
        TextView titleView;
        View topDivider;
        View bottomDivider;
        ImageView expandView;
    }

    /**
     * Static and holding the panel by soft reference, so queued messages do not keep the panel
     * alive. A "what" of 0 ends loading; 1 carries the merged list and the default count.
     */
    static class FavoritesHandler extends Handler {

        private SoftReference<FavoritePanel> panel;

        public FavoritesHandler(FavoritePanel panel) {
            this.panel = new SoftReference<>(panel);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (panel != null && panel.get() != null) {
                        panel.get().finishLoading();
                    }
                    break;
                case 1:
                    // A payload that is not a List is ignored. The default count comes from the
                    // message bundle and falls back to 0.
                    if (msg.obj != null && msg.obj instanceof List) {
                        if (panel != null && panel.get() != null) {
                            int defaultFavoritesSize = 0;
                            if (msg.getData() != null && msg.getData().containsKey("defaultFavoritesSize")) {
                                defaultFavoritesSize = msg.getData().getInt("defaultFavoritesSize");
                            }
                            panel.get().setFavorites((List<TreeItem>) msg.obj, defaultFavoritesSize);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the CacheManager thread. It puts the defaults first and then the DAO favorites in
     * reversed order. It sends what 1 with the list, or what 0 when the list is empty or an
     * exception occurs.
     */
    static class FavoritesLoader implements Runnable {

        private Context context;
        private SoftReference<Handler> handler;

        public FavoritesLoader(Context context, Handler handler) {
            // Keeps the application context rather than the launcher passed in.
            this.context = context.getApplicationContext();
            this.handler = new SoftReference<>(handler);
        }

        @Override
        public void run() {
            try {
                ArrayList<TreeItem> list = new ArrayList<>();
                List<TreeItem> favoriteLocalList = loadLocalFavorites();
                // With 3 defaults and DAO rows [A, B], the list is [d1, d2, d3, B, A] with
                // defaultFavoritesSize 3, so a later addOrReplace inserts at index 3, ahead of B.
                int defaultFavoritesSize = 0;
                if (favoriteLocalList != null && favoriteLocalList.size() > 0) {
                    defaultFavoritesSize = favoriteLocalList.size();
                    list.addAll(favoriteLocalList);
                }
                List<TreeItem> favoriteRemoteList = CacheManager.getInstance().getDao().getFavoriteDao().queryAll();
                if (favoriteRemoteList != null && favoriteRemoteList.size() > 0) {
                    Collections.reverse(favoriteRemoteList);
                    list.addAll(favoriteRemoteList);
                }
                // An empty merged list sends what 0 instead of an empty list, so setData never
                // receives one from here.
                if (list != null && list.size() > 0) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = list;
                    Bundle data = new Bundle();
                    data.putInt("defaultFavoritesSize", defaultFavoritesSize);
                    msg.setData(data);
                    sendResult(msg);
                } else {
                    sendResult(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendResult(null);
            }
        }

        /**
         * Removes from the default tree each item the user deleted, matched by
         * FavoriteManager.isSameItem. Each deleted entry removes at most one match. The list
         * returned by the VersionInfo is changed in place.
         */
        public List<TreeItem> loadLocalFavorites() {
            // Returns null without a context or a stored favorite version. Otherwise it returns
            // the data list, which may be empty or null.
            if (context != null) {
                VersionInfo favorite = FavoriteManager.getInstance(context).getFavorite();
                if (favorite != null) {
                    List<TreeItem> locFavData = favorite.getDataList();
                    if (locFavData != null && locFavData.size() > 0) {
                        // drop the default favorites the user has removed
                        FavoriteManager.getInstance(context).loadDeletedItems();
                        ArrayList<TreeItem> items = FavoriteManager.getInstance(context).getDeletedItems();
                        if (items != null && items.size() > 0) {
                            for (TreeItem item : items) {
                                removeSameItem(locFavData, item);
                            }
                        }
                    }
                    return locFavData;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Removes the first item of list, or of a folder's children in it, that is the same as
         * deleted; folder children are deleted one by one.
         */
        private static boolean removeSameItem(List<TreeItem> list, TreeItem deleted) {
            for (int i = 0; list != null && i < list.size(); i++) {
                if (FavoriteManager.isSameItem(deleted, list.get(i))) {
                    list.remove(i);
                    return true;
                }
                if (removeSameItem(list.get(i).getChilds(), deleted)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A null message becomes an empty what 0. If the handler has already been collected, the
         * result is dropped.
         */
        private void sendResult(Message msg) {
            if (handler != null && handler.get() != null) {
                if (msg != null) {
                    handler.get().sendMessage(msg);
                } else {
                    handler.get().sendEmptyMessage(0);
                }
            }
        }
    }
}
