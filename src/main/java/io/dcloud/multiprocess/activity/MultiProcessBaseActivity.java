/*
 * Hosts one app inside a multi-process container and keeps it in step with MultiProcessService.
 * onCreate binds to the service over AIDL, and once connected the activity opens a session for its
 * app id. All requests go out as Bundles tagged with an int "FLAG" through sendMessageToServer.
 * Server replies and server-initiated callbacks both pass through handleServerBundle, where flag
 * 2001 finishes the activity. A not-exported broadcast receiver can force a rebind or update
 * geolocation injection, and the app id taken at creation decides which later intents are
 * accepted. Stream apps also get a side bar, a back-press guide dialog that can create a desktop
 * shortcut, and dialog tracking that onDestroy dismisses.
 */
package io.dcloud.multiprocess.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.dcloud.EntryProxy;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.StreamR;
import io.dcloud.appstream.StreamSideBar;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MobilePhoneModel;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.AppPermissionUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.ShortcutCreateUtil;
import io.dcloud.qapp.aidl.IMultiProcessClient;
import io.dcloud.qapp.aidl.IMultiProcessServer;
import io.dcloud.qapp.service.MultiProcessService;

import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * mCurrentAppId is set in onCreate, or adopted once by onNewIntentImpl while it is still empty.
 * mApp follows the app lifecycle: onAppStart and onAppActive set it, and onAppStop clears it.
 */
public class MultiProcessBaseActivity extends WebAppActivity implements StreamSideBar.SideBarListener{
    private static final String TAG = "multi_process";
    //app id序列表
    private List<String> mPendingAppIds = null;
    private ActivityHandler mHandler = null;
    //侧边栏
    public StreamSideBar mSideBar = null;
    //app对象
    private IApp mApp = null;
    //本界面中app id
    public String mCurrentAppId;
    //是否第一次启动
    private boolean mFirstStart = false;
    
	/**
	 * Assigned only when the user leaves for the app settings screen from the shortcut-permission
	 * dialog. onRestart runs it when the activity comes back to the foreground.
	 */
	private Runnable afterPermissionReturn;  

    /**
     * Declared static, so it holds no implicit reference to the enclosing activity.
     */
    static class ActivityHandler extends Handler{

    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
    	Logger.initLogger(that);
    	// Runs before the app id is read, so that an intent recorded on disk can replace the
    	// launching intent before mCurrentAppId is taken from it.
    	checkIntentAndChangeIntent();
    	PlatformUtil.disableWebViewMultiProcess(that);
        // Created before the service is bound, because onServiceConnected reads it and skips it
        // only when it is null.
        mPendingAppIds = Collections.synchronizedList(new ArrayList<String>());
        //第一次启动时，能获取到appid
        mCurrentAppId = getIntent().getStringExtra("appid");
        // Must follow the app id assignment, because the test-flag map is keyed by mCurrentAppId.
        applyTestFlags();
        mHandler = new ActivityHandler();
        Logger.d(TAG,"MultiProcessBaseActivity.onCreate().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.onCreate().that="+ that);
        Logger.d(TAG,"MultiProcessBaseActivity.onCreate().appId=" +mCurrentAppId);
        //1、绑定服务
        bindMultiProcessService();
        //2、注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, new IntentFilter("QUICK_APP_SERVER_SEND_BROAD_CAST"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, new IntentFilter("QUICK_APP_SERVER_SEND_BROAD_CAST"));
        }
        // The base class is created last, after the app id, the service binding and the receiver
        // are all in place.
        super.onCreate(savedInstance);
    }

    @Override
    public void onRestart() {
        Logger.d(TAG,"MultiProcessBaseActivity.onRestart().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.onRestart().that="+ that);
        Logger.d(TAG,"MultiProcessBaseActivity.onRestart().mCurrentAppId=" +mCurrentAppId);
        // Puts the current id back into the intent, because closeSelf strips "appid" from it. The
        // base class then sees the right id again on restart.
        getIntent().putExtra("appid", mCurrentAppId);
        moveApp2StackTop(mCurrentAppId);
        super.onRestart();
		// The pending shortcut step runs after super.onRestart, once the activity is back from the
		// settings screen.
		if(afterPermissionReturn!=null){ 
			afterPermissionReturn.run();
		}
    }

    /**
     * 只有新的appid与当前appid一致，或当前appid为空时才处理新的intent
     * @param newIntent
     */
    @Override
    public void onNewIntentImpl(Intent newIntent){
        Logger.d(TAG,"MultiProcessBaseActivity.onNewIntentImpl().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.onNewIntentImpl().that="+ that);
        Logger.d(TAG,"MultiProcessBaseActivity.onNewIntentImpl().appId=" +mCurrentAppId);
        // Example: current "A" with incoming "A" is forwarded. Current "A" with incoming "B" is
        // dropped. Current empty with incoming "B" adopts "B" and forwards. An intent with no
        // "appid" extra is always forwarded.
        if(newIntent!=null){
            if(newIntent.hasExtra("appid")){
                String newAppKey = newIntent.getStringExtra("appid");
                Logger.d(TAG,"MultiProcessBaseActivity.onNewIntentImpl().intent.appIdT="+newAppKey);
                if(!TextUtils.isEmpty(mCurrentAppId)&&mCurrentAppId.equals(newAppKey)){
                    super.onNewIntentImpl(newIntent);
                }else if(TextUtils.isEmpty(mCurrentAppId)&&!TextUtils.isEmpty(newAppKey)){
                    mCurrentAppId = newAppKey;
                    super.onNewIntentImpl(newIntent);
                }
            }else{
                super.onNewIntentImpl(newIntent);
            }
        }
    }

    @Override
    public void onResume() {
        PlatformUtil.disableWebViewMultiProcess(that);
        Logger.d(TAG,"MultiProcessBaseActivity.onResume().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.onResume().that="+ that);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (mSideBar != null) {
            mSideBar.onBackPressed();
        }
        // The base class result picks the path. A result of 2 asks the server to close this app. A
        // result of 1 ends handling here. Any other value may show the guide dialog before falling
        // back to the default back behaviour.
        int backPrss = backPressed();
        if(2==backPrss){
            notifyServerCloseStreamApp();
        }else if(1!=backPrss){
            // The guide dialog needs all five conditions: a stream app, a launched WebView, no
            // shortcut with this app's name, a first start, and no splash showing.
            if (BaseInfo.isStreamApp(that) && isWebViewLaunched() && !ShortCutUtil.hasShortcut(that,mApp.obtainAppName()) && mFirstStart && !mSplashShowing){
                //控制返回界面显示次数
                mFirstStart = false;
                Object object = FileUtil.readData4Disk(that,"streamAppSettingConfig");
                // A stored "ShortCut" setting of "true" suppresses the dialog and also consumes
                // the back press, so super.onBackPressed is not called.
                if(object instanceof HashMap && "true".equals(((HashMap)object).get("ShortCut"))){
                    return;
                }
                if(mApp !=null){
                    showBackGuideDialog();
                    return;
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        if (mApp != null) {
            //移除广播
            mApp.unRegisterReceiver();
        }
        // Tracked dialogs are dismissed before teardown so that none is left attached to the
        // finishing window.
        releaseAllDialog();
        Logger.d(TAG,"MultiProcessBaseActivity.onDestroy().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.onDestroy().that="+ that);
        if (mSideBar != null) {
            mSideBar.destroy();
        }
        mSideBar = null;
        // Drops this app's test flag from the process-wide map that applyTestFlags filled.
        BaseInfo.sAppIsTests.remove(mCurrentAppId);
        //结束会话
        endSession();
        //解除service的绑定
        unbindMultiProcessService();
        //解注册broadcast receiver
        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is logged
            // so that the rest of the teardown still runs.
            unregisterReceiver(mBroadcastReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
        // Cleared after super.onDestroy. A later onServiceConnected sees null and skips the
        // pending ids.
        mPendingAppIds.clear();
        mPendingAppIds = null;
        Logger.stopWriteLogToSdCardThread();
    }

    @Override
    public void setIntent(Intent newIntent){
        // Unlike onNewIntentImpl, this never adopts a new id. With current "A", an intent carrying
        // "B" is dropped and getIntent keeps the old one. While mCurrentAppId is still null, for
        // example during checkIntentAndChangeIntent in onCreate, every intent is accepted.
        if(newIntent!=null){
            if(newIntent.hasExtra("appid")){
                String newAppKey = newIntent.getStringExtra("appid");
                if(TextUtils.isEmpty(mCurrentAppId)||mCurrentAppId.equals(newAppKey)){
                    super.setIntent(newIntent);
                }
            }else{
                super.setIntent(newIntent);
            }
        }else{
            super.setIntent(newIntent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        return  super.onKeyDown(keyCode, event);
    }
    
    @Override 
    public boolean dispatchTouchEvent(MotionEvent ev){ 
    	// The side bar sees every touch first, for example to drag itself. It does not consume the
    	// event, and normal dispatch always follows.
    	if (mSideBar != null) {
			mSideBar.handleTouchEvent(ev);
		}
    	return super.dispatchTouchEvent(ev); 
    }  

    @Override
    public void onAppStart(String appid) {
        Logger.d(TAG,"MultiProcessBaseActivity.onAppStart().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.onAppStart().that="+ that);
        Logger.d(TAG,"MultiProcessBaseActivity.onAppStart().appId="+appid);
        super.onAppStart(appid);
    }
    
    @Override
    public void onAppStart(IApp app) {
		// The side bar may not exist yet. closeAppStreamSplash passes it the current mApp when it
		// creates it.
		mApp = app;
		if (mSideBar != null) {
			mSideBar.setApp(app);
		}
     }

    @Override
    public void onAppStop(String appid) {
        Logger.d(TAG,"MultiProcessBaseActivity.onAppStop().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.onAppStop().that="+ that);
        Logger.d(TAG,"MultiProcessBaseActivity.onAppStop().appId="+appid);
        super.onAppStop(appid);
        // 关闭对象
        if (mApp != null) {
            mApp.unRegisterReceiver();
        }
        mApp = null;
        if (mSideBar != null) {
            mSideBar.setApp((IApp)null);
        }
    }

    @Override
    public void onAppActive(String appid)
    {
        Logger.d(TAG,"MultiProcessBaseActivity.onAppActive().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.onAppActive().that="+ that);
        Logger.d(TAG,"MultiProcessBaseActivity.onAppActive().appId="+appid);
        super.onAppActive(appid);
    }

    @Override
    public void onAppActive(IApp app)
    {
        mApp = app;
        if (mSideBar != null) {
            mSideBar.setApp(app);
        }
    }
    
    @Override
    public void closeAppStreamSplash(String appid){
    	super.closeAppStreamSplash(appid);
    	// The side bar is created only once the splash closes, and only for stream apps or the
    	// voice framework. Until then every side-bar method here does nothing.
    	if( BaseInfo.isStreamApp(that) || BaseInfo.isStreamAppFrameworkVoice(that)){
    		mSideBar = new StreamSideBar(that);
    		mSideBar.setApp(mApp);
    		mSideBar.attach((FrameLayout)null);
    		mSideBar.setListener(this);
    	}
    }
    
    //============================== 侧边栏回调：首页、分享、关闭由侧边栏自己处理 ====================================
    @Override
    public boolean onClickHome() {
        return false;
    }

    /** 把正在运行的应用按 id 加到桌面的收藏夹（类型 1），同浏览器的收藏 */
    @Override
    public boolean onClickFavorite() {
        // With no running app nothing is sent, yet true is still returned, so the side bar treats
        // the click as handled.
        if (mApp != null) {
            Intent intent = new Intent("SIDE_BAR_FAVORITE_BROAD_CAST");
            intent.putExtra("Name", mApp.obtainAppName());
            intent.putExtra("Data", mApp.obtainAppId());
            intent.putExtra("Type", 1);
            // Setting the package limits delivery of this broadcast to receivers inside this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            Toast.makeText(that, "已添加至流应用收藏夹", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public boolean onClickShare() {
        return false;
    }

    /** 重新加载正在运行的应用的页面 */
    @Override
    public boolean onClickRefresh() {
        // Searches from the decor view, so it reloads the first WebView found in depth-first child
        // order even when the window holds several.
        WebView page = findWebView(getWindow().getDecorView());
        if (page != null) {
            page.reload();
        }
        return true;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Depth-first pre-order search. The loop condition re-checks instanceof ViewGroup, so a leaf
     * view ends the loop at once. Returns null when the subtree has no WebView.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView page = findWebView(((ViewGroup) view).getChildAt(i));
            if (page != null) {
                return page;
            }
        }
        return null;
    }

    @Override
    public void setSideBarVisibility(int iShow){
    	if(mSideBar!=null){
    		mSideBar.setBarVisibility(iShow);
    	}
    }
    
    @Override
    public void closeSideBar(){
    	if( mSideBar!=null && mSideBar.isOpen() ){
    		mSideBar.close();
    	}
    }

    @Override
    public void sideBarShowMenu(String iconPath, String url, IWebview webView, String scheme){
        if(mSideBar!=null){
            mSideBar.showMenu(iconPath,url,webView,scheme);
        }
    }

    @Override
    public void sideBarHideMenu(){
        if(mSideBar!=null){
            mSideBar.hideMenu();
        }
    }
    /**
     * 结束本界面
     * @return bMain为true时返回1，否则返回0
     */
    private int closeSelf(boolean bMain){
        Logger.d(TAG,"MultiProcessBaseActivity.closeSelf().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.closeSelf().that="+ that);
        // Removes the id from the intent before finishing. onRestart puts it back if the activity
        // is ever restarted.
        getIntent().removeExtra("appid");
        finish();
        // runOnUiThread runs the task at once when called on the main thread, and posts it
        // otherwise. The server callback can arrive on a binder thread, so the base-class teardown
        // may run later on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                superOnDestroy();
            }
        });
        // closeSelf(true) returns 1. handleServerBundle hands that value back, and
        // onServerSendData2Client returns it to the server.
        return bMain?1:0;
    }

    /**
     * Calls only the base-class onDestroy. This class's override, with its session end, unbinding
     * and receiver removal, is skipped.
     */
    private void superOnDestroy(){
        super.onDestroy();
    }
    /**
     * 绑定service
     */
    private void bindMultiProcessService(){
        Logger.d(TAG,"MultiProcessBaseActivity.bindMPS().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.bindMPS().that="+ that);
        // The concrete activity class travels with the bind intent, so one service can tell its
        // client activity classes apart.
        Intent service = new Intent(that, MultiProcessService.class);
        service.putExtra("APP_CLASS",that.getClass());
        // BIND_AUTO_CREATE starts the service if it is not running. The proxy arrives later in
        // onServiceConnected.
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解绑定服务
     */
    private void unbindMultiProcessService(){
        Logger.d(TAG,"MultiProcessBaseActivity.unBindMPS().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.unBindMPS().that="+ that);
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
    }

    /**
     * Null until the service connects and again after a disconnect. Every send checks it first, so
     * messages sent while it is null are dropped.
     */
    private IMultiProcessServer mServer;

    private ServiceConnection mServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG,"MultiProcessBaseActivity.mServiceConnection.onServiceConnected().Process.myPid()="+android.os.Process.myPid());
            Logger.d(TAG,"MultiProcessBaseActivity.mServiceConnection.onServiceConnected().that="+ that);
            // asInterface wraps the binder in a proxy, or returns the local object when the
            // service runs in the same process.
            mServer = IMultiProcessServer.Stub.asInterface(service);
            // Pending ids go out as one session and the current id as a separate one. Example:
            // pending ["x"] with current "y" sends two flag 10005 messages.
            if (mPendingAppIds != null && mPendingAppIds.size() > 0) {
                startSession(mPendingAppIds.toArray(new String[mPendingAppIds.size()]));
            }
            if (!TextUtils.isEmpty(mCurrentAppId)) {
                startSession(new String[]{mCurrentAppId});
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG,"MultiProcessBaseActivity.mServiceConnection.onServiceDisconnected().Process.myPid()="+android.os.Process.myPid());
            Logger.d(TAG,"MultiProcessBaseActivity.mServiceConnection.onServiceDisconnected().that="+ that);
            // The reference is cleared, then the service is rebound at once, so sends keep
            // returning null until the next onServiceConnected.
            mServer = null;
            bindMultiProcessService();
        }
    };

    /**
     * 开启一个会话
     * @param ids ID集合
     */
    private void startSession(String[] ids) {
        Logger.d(TAG,"MultiProcessBaseActivity.startSessionAndBindRunningClass().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.startSessionAndBindRunningClass().that="+ that);
        Bundle bundle = new Bundle();
        // The reply goes straight to handleServerBundle, so the server can answer with flag 2001
        // and close this activity as soon as the session opens.
        bundle.putInt("FLAG", 10005);
        bundle.putStringArray("APP_IDS", ids);
        bundle.putSerializable("APP_CLASS",that.getClass());
        Bundle intent = sendMessageToServer(bundle);
        handleServerBundle(intent);
    }

    /**
     * 关闭一个会话
     */
    private void endSession(){
        Logger.d(TAG,"MultiProcessBaseActivity.endSession().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.endSession().that="+ that);
        Bundle bundle = new Bundle();
        // The reply is ignored. Only the activity class is sent, so the server must identify the
        // session by class.
        bundle.putInt("FLAG", 1001);
        bundle.putSerializable("APP_CLASS",that.getClass());
        sendMessageToServer(bundle);
    }

    /**
     * 通知多进程容器打开一个流应用
     * @param intent 启动参数
     */
    public void startApp(Intent intent){
        Logger.d(TAG,"MultiProcessBaseActivity.startApp().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.startApp().that="+ that);
        // Intents without extras are ignored. The flag is written into the caller's own intent, so
        // all of its extras travel to the server as one Bundle.
        if(intent!=null&&intent.getExtras()!=null){
            intent.putExtra("FLAG", 1007);
            Bundle appIntent = sendMessageToServer(intent.getExtras());
            // The reply's "APP_CLASS" chooses which activity class hosts the app. With no reply,
            // or no class in it, nothing is launched.
            if(appIntent==null){
                return;
            }
            Class appClazz = (Class) appIntent.getSerializable("APP_CLASS");
            if(appClazz!=null){
                intent.setClass(this,appClazz);
                startActivity(intent);
            }
        }
    }

	/**
	 * 通知服务通过主进程启动应用
	 * 
	 * @param intent
	 */

    public void startAppByMain(Intent intent){
        Logger.d(TAG,"MultiProcessBaseActivity.startAppByMain().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.startAppByMain().that="+ that);
        if(intent!=null&&intent.getExtras()!=null){
            Bundle bundle = new Bundle();
            bundle.putInt("FLAG", 1008);
            // The whole intent is sent as a Parcelable, so the server gets its action, data and
            // extras together. Any reply is discarded.
            bundle.putParcelable("intent", intent);
            sendMessageToServer(bundle);
        }
    }

    /**
     * 通知服务将指定应用移到栈顶
     * @param appId 流应用id
     */
    public void moveApp2StackTop(String appId) {
        Logger.d(TAG,"MultiProcessBaseActivity.moveClass2StackTop().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.moveClass2StackTop().that="+ that);
        Bundle bundle = new Bundle();
        bundle.putInt("FLAG", 1010);
        // The id is sent as given, even when null, for example if onRestart runs with no current
        // id.
        bundle.putString("appid",appId);
        sendMessageToServer(bundle);
    }

    /**
     * 通知多进程容器关闭本流应用
     */
    private void notifyServerCloseStreamApp(){
        Logger.d(TAG,"MultiProcessBaseActivity.notifyServerCloseStreamAppMainActivity().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.notifyServerCloseStreamAppMainActivity().that="+ that);
        Bundle bundle = new Bundle();
        // Identifies the app by this activity's class rather than by app id.
        bundle.putSerializable("APP_CLASS",that.getClass());
        bundle.putInt("FLAG", 1014);
        sendMessageToServer(bundle);
    }

    /**
     * 服务回调
     */
    private IMultiProcessClient mClientCallback = new IMultiProcessClient.Stub() {

        @Override
        public int onServerSendData2Client(Bundle bundle)  throws RemoteException  {
            Logger.d(TAG,"MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().Process.myPid()="+android.os.Process.myPid());
            Logger.d(TAG,"MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().that="+ that);
            // The return value goes back to the server: 1 after a 2001 close request, otherwise 0.
            return handleServerBundle(bundle);
        }
    };

    /**
     * 封装传递Message
     * @param bundle Message内容
     * @return 服务返回的数据，服务不可用时为null
     */
    private Bundle sendMessageToServer(Bundle bundle){
        Logger.d(TAG,"MultiProcessBaseActivity.sendMessage2MS().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.sendMessage2MS().that="+ that);
        Bundle reply = null;
        // Skips the call when there is no proxy or the remote process has died. A RemoteException
        // during the call is logged, and null is returned as in the unbound case.
        if (mServer != null && mServer.asBinder().isBinderAlive()) {
            try {
                reply = mServer.onClientSendData2Server(bundle,mClientCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return reply;
    }

    /**
     * 处理服务返回数据
     * @param bundle 服务返回数据
     * @return closeSelf的结果，未处理时为0
     */
    private int handleServerBundle(Bundle bundle){
        Logger.d(TAG,"MultiProcessBaseActivity.handleBundle().Process.myPid()="+android.os.Process.myPid());
        Logger.d(TAG,"MultiProcessBaseActivity.handleBundle().that="+ that);
        int value = 0;
        // Null or empty replies give 0. Only flag 2001 is acted on, and any other flag also gives
        // 0.
        if(bundle!=null&&!bundle.isEmpty()){
            switch (bundle.getInt("FLAG")) {
                case 2001:
                    Logger.d(TAG,"MultiProcessBaseActivity.IMultiProcessNotifyClientService.onServerSendData2Client().MSG_FROM_SERVICE_FINISH_SELF");
                    value = closeSelf(true);
                    break;
                default:
                    break;
            }

        }
        return value;
    }
    
  	private void applyInjectionGeolocationJs(Intent intent){
		// The global flag changes only when the extra is present, so an intent without it keeps
		// the previous process-wide value.
		if(intent!=null&&intent.hasExtra("injectionGeolocationJS")){
			BaseInfo.injectionGeolocationJS = intent.getBooleanExtra("injectionGeolocationJS",false);
		}
	}

    @Override
    public boolean isMultiProcessMode() {
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public String getSDKShortCurActivityName(){
        // Returns "" when the service is unbound, when the reply is empty, or when it has no
        // "activityNameSDK" key.
        Bundle bundle = new Bundle();
        bundle.putInt("FLAG", 1012);
        Bundle intent = sendMessageToServer(bundle);
        if(intent!=null&&!intent.isEmpty()){
            return intent.getString("activityNameSDK","");
        }
        return "";
    }

	private void checkIntentAndChangeIntent(){
		Logger.d(TAG,"MultiProcessBaseActivity.checkIntentAndChangeIntent().Process.myPid()="+android.os.Process.myPid());
		Logger.d(TAG,"MultiProcessBaseActivity.checkIntentAndChangeIntent().that="+ that);
		// The disk record is keyed by the concrete class name, so each activity subclass reads
		// only its own saved launch intent.
		String filePath = getClass().getName();
		Object readData = FileUtil.readData4Disk(that, filePath);
		if (readData != null && readData instanceof String) {
			Intent createIntent = getIntent();
			Intent startIntent = null;
			try {
				// The stored value is parsed as an intent URI. If parsing fails, startIntent stays
				// null and the launching intent is kept.
				startIntent = Intent.parseUri((String) readData, 0);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// 发现启动的activity和磁盘记录的appId不一致，则信任磁盘记录的id
			if (startIntent != null && startIntent.hasExtra("appid")&&createIntent.hasExtra("appid")) {
				String createAppId = createIntent.getStringExtra("appid");
				String startAppId = startIntent.getStringExtra("appid");
				Logger.d(TAG, "MultiProcessBaseActivity.checkIntentOrChangeIntent().createAppId="
						+ createAppId + " startAppId=" +startAppId);
				if(!TextUtils.isEmpty(startAppId)&&!startAppId.equals(createAppId)){
					setIntent(startIntent);
				}
			}
		}
		// Deleted whatever the outcome, so a stored intent is applied at most once.
		FileUtil.deleteFile(that, filePath);
	}
	
    /**
     * 广播数据接收
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG,"MultiProcessBaseActivity.mMultiProcessManagerStarted.onReceive().Process.myPid()="+android.os.Process.myPid());
            Logger.d(TAG,"MultiProcessBaseActivity.mMultiProcessManagerStarted.onReceive().that="+ that);
            if(intent!=null){
                String action = intent.getAction();
                if(!TextUtils.isEmpty(action)){
                    if ("QUICK_APP_SERVER_SEND_BROAD_CAST".equals(action)) {
                        // A missing flag reads as -1 and falls to default, so it is ignored.
                        switch (intent.getIntExtra("FLAG",-1)){
                            case 3000:
                                // Flag 3000 rebinds only when there is no live connection, which
                                // avoids duplicate bindings.
                                if(mServer == null||!mServer.asBinder().isBinderAlive()){
                                    bindMultiProcessService();
                                }
                                break;
                            case 3001:
								applyInjectionGeolocationJs(intent);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    };
    
    private void applyTestFlags(){
    	Intent intent = getIntent();
    	if(intent!=null){
    		// Any intent without a true "__am" removes the entry, so an earlier instance with the
    		// same id cannot leave a stale test flag behind.
    		if(intent.hasExtra("__am")&&intent.getBooleanExtra("__am",false)){
    			//添加
    			BaseInfo.sAppIsTests.put(mCurrentAppId,"__am=t");
    		}else{
    			BaseInfo.sAppIsTests.remove(mCurrentAppId);
    		}
    		// Left false when the extra is absent, and in that case onBackPressed never shows the
    		// guide dialog.
    		if(intent.hasExtra("__app_is_first_start__")){
    			mFirstStart = intent.getBooleanExtra("__app_is_first_start__",false);
    		}
			applyInjectionGeolocationJs(intent);
    	}
	}

	private boolean isWebViewLaunched(){
        if(mApp != null){
            IWebAppRootView iWebAppRootView = mApp.obtainWebAppRootView();
            if(iWebAppRootView instanceof AdaContainerFrameItem){
                // Reflection calls currentWebViewIsLaunch on the root view. Any result that is not
                // a Boolean counts as not launched.
                Object aBoolean = PlatformUtil.invokeMethod("io.dcloud.common.core.ui.DHAppRootView", "currentWebViewIsLaunch",iWebAppRootView);
                if(aBoolean instanceof Boolean){
                    return (boolean) aBoolean;
                }
            }
        }
        return false;
    }

    /**
     * Soft references let recorded dialogs be garbage-collected under memory pressure. The list is
     * created lazily on the first recordDialog.
     */
    private List<SoftReference<Dialog>> mDialogRecords = null;
	@Override
	public void recordDialog(Dialog dialog) {
		Logger.d(TAG,"MultiProcessBaseActivity.recordDialog()"+that);
		if(dialog!=null){
			if (mDialogRecords==null) {
				mDialogRecords = new ArrayList<SoftReference<Dialog>>();
			}
			mDialogRecords.add(new SoftReference<Dialog>(dialog));
		}
	}
	
	private void releaseAllDialog(){
		Logger.d(TAG,"MultiProcessBaseActivity.releaseAllDialog()"+that);
		if(mDialogRecords!=null){
			for (SoftReference<Dialog> dialog: mDialogRecords) {
				// References already cleared by the garbage collector, and dialogs not showing,
				// are skipped. The list is emptied either way.
				if(dialog!=null&& dialog.get()!=null){
					if(dialog.get().isShowing()){
						dialog.get().dismiss();
						Logger.d(TAG,"MultiProcessBaseActivity.releaseAllDialog()   dialog.get().dismiss()"+that);
					}
				}
			}
			mDialogRecords.clear();
		}
	}
	
	@Override
	public void removeFromRecord(Dialog dialog){
		Logger.d(TAG,"MultiProcessBaseActivity.removeFromRecord()"+that);
		if (mDialogRecords != null) {
			Iterator<SoftReference<Dialog>> iterator = mDialogRecords.iterator();
			while (iterator.hasNext()) {
				SoftReference<Dialog> d = iterator.next();
				// Matches by identity. Only the first matching record is removed, and the loop
				// breaks at once, so the iterator is not advanced after the list changes.
				if (d != null && d.get() != null && d.get() == dialog) {
					mDialogRecords.remove(d);
					break;
				}
			}
		}
	}

    private void showBackGuideDialog() {
        final AlertDialog dialog = DialogUtil.initDialogTheme(that).create();
        dialog.setCanceledOnTouchOutside(false);
        String appName = mApp.obtainAppName();
        // Falls back to a generic title when the app name is empty, and otherwise quotes the name.
        String dialogTitle = TextUtils.isEmpty(appName) ? "是否退出应用" :"是否退出\""+ appName+"\"";

        View guideDialog = LayoutInflater.from(that).inflate(StreamR.STREAMAPP_BACK_GUIDE, null);
        TextView dialogTx = (TextView) guideDialog.findViewById(StreamR.STREAMAPP_BACK_GUIDE_TITLE);
        dialogTx.setText(dialogTitle);
        final CheckBox checkBox = (CheckBox) guideDialog.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CHECKBOX);

        //确定
        guideDialog.findViewById(StreamR.STREAMAPP_BACK_GUIDE_SURE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // With the box checked, the shortcut flow runs, and each of its branches ends by
                // closing the window, immediately or after the settings round trip. Unchecked, the
                // window closes directly.
                if(checkBox.isChecked()){
                    handleDesktopShortcut();
                }else{
                    dispatchCloseWindow();
                }
            }
        });
        //点击取消
        guideDialog.findViewById(StreamR.STREAMAPP_BACK_GUIDE_CANCEL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The custom layout is set after show, once the dialog has been created, so it takes the
        // place of the AlertDialog's own content.
        dialog.show();
        dialog.setContentView(guideDialog);
        Window window = dialog.getWindow();
        if(window != null){
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.x = 0;
            attributes.y = 0;
            window.setGravity(Gravity.BOTTOM);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Width is 90% of the screen, for example 1080 px wide gives 972 px. The height stays
            // as it was.
            window.setLayout((int)(displayMetrics.widthPixels * 0.9),attributes.height);
        }
    }

    private void handleDesktopShortcut() {
        //判断是否支持创建桌面图标
        if(ShortcutCreateUtil.isDisableShort(that)){
            if(ShortcutCreateUtil.isSystemLauncher(that)){
                Toast.makeText(getApplicationContext(), "当前系统不支持创建桌面图标", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(), "当前第三方的桌面不支持创建桌面图标", Toast.LENGTH_SHORT).show();
            }
            dispatchCloseWindow();
        }else{
            //根据标题查询桌面是否有快捷方式
            if (ShortCutUtil.hasShortcut(this,mApp.obtainAppName())) {
                Toast.makeText(that, "\""+mApp.obtainAppName()+"\"快捷方式已存在！", Toast.LENGTH_SHORT).show();
                dispatchCloseWindow();
            }else{
                //检查是否有创建桌面图标的权限
                int checkShortcutOps = AppPermissionUtil.getCheckShortcutOps(that);
                // Only the value 1 leads to the settings prompt. Every other value is treated as
                // allowed, and the shortcut is created directly.
                if(1 == checkShortcutOps){
                    AlertDialog.Builder dialog = DialogUtil.initDialogTheme(that, true);
                    String msg = "桌面快捷方式权限被禁用，无法在桌面安装本应用。请点击“前往设置权限”-在打开的界面滚动到最下方-点击权限管理-滚动到最下方-点击桌面快捷方式-允许。";
                    // Only the step-by-step text changes by brand or manufacturer. The buttons and
                    // the flow stay the same.
                    if (Build.BRAND.equalsIgnoreCase(MobilePhoneModel.MEIZU)) {
                        msg = "桌面快捷方式权限被禁用，无法在桌面安装本应用。请点击“前往设置权限”打开应用信息界面-权限管理-桌面快捷方式-允许。";
                    } else if (Build.MANUFACTURER.equalsIgnoreCase(MobilePhoneModel.HUAWEI)) {
                        msg = "桌面快捷方式权限被禁用，无法在桌面安装本应用。请点击“前往设置权限”打开应用信息界面-权限-设置单项权限-创建桌面快捷方式-允许.";
                    }
                    dialog.setTitle("开启“桌面快捷方式”权限")
                            .setMessage(msg)
                            .setPositiveButton("前往设置权限", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // Stored before leaving, so that onRestart creates the
                                        // shortcut and closes the window when the user returns. If
                                        // the settings screen cannot be started, the window closes
                                        // at once instead.
                                        afterPermissionReturn = new Runnable() {
                                            @Override
                                            public void run() {
                                                createDesktopShortcut();
                                                dispatchCloseWindow();
                                            }
                                        };
                                        Uri packageURI = Uri.parse("package:" + getPackageName());
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        dispatchCloseWindow();
                                    }
                                }
                            }).setNegativeButton("不在桌面安装", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dispatchCloseWindow();
                        }
                    });
                    AlertDialog dialog1 = dialog.create();
                    dialog1.setCanceledOnTouchOutside(false);
                    dialog1.show();
                }else {
                    createDesktopShortcut();
                    // The confirmation toast appears only when the helper reports both that
                    // shortcuts can be created and that a toast is wanted.
                    if(ShortcutCreateUtil.canCreateShortcut(that) && ShortcutCreateUtil.needToast(that)){
                        Toast.makeText(that, "\""+mApp.obtainAppName()+"\"快捷方式已创建,如有重复请手动删除", Toast.LENGTH_SHORT).show();
                    }
                    dispatchCloseWindow();
                }
            }
        }
    }

    private void createDesktopShortcut() {
        // Does nothing once onAppStop has cleared the app, for example when onRestart runs the
        // pending step late.
        if(mApp!=null){
            ShortCutUtil.createShortcutToDeskTop(mApp, false);
        }
    }

    private void dispatchCloseWindow(){
        // Sends event 20 with the current app id to the window manager through the core handler.
        // Every path out of the back-guide flow ends here.
        EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.WindowMgr, 20, mCurrentAppId);
    }
    
    @Override
	public String toString() {
		// The app id is appended so that log lines printing "that" show which app this instance
		// hosts.
		return super.toString()+" appId="+mCurrentAppId;
	}

}
