/*
 * Handles app self-update. A caller passes update-info JSON to dispatchUpdateInfo, which posts it
 * to a static Handler. The handler shows a dialog that either queues the APK in DownloadManager or
 * opens the URL. This object, registered as a receiver, then installs the APK when that download
 * completes. The static instance field links the static handler and dialog callbacks to the latest
 * updater, so the constructor must run before any dispatch. Version and download id state is
 * written to a file under rootPath and read back on construction.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import extend.launch.DownloadUtils;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ApkUtils;
import io.dcloud.common.util.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamApp_Updataer extends BroadcastReceiver {

	/**
	 * Overwritten by each constructor call; the handler and dialog callbacks always use the most
	 * recent updater.
	 */
	public static StreamApp_Updataer instance = null;

	/**
	 * Key names in the persisted state JSON; loadState and buildStateJson must use the same keys.
	 */
	public static String lastCancelVersionKey = "lastCancleVer";
	public static String curUpdateVersionKey = "CurUPDVer";
	public static String curDownloadTaskIdKey = "CurDownTaskID";
	public static String lastInstallVersionKey = "LastInstallVer";

	/**
	 * The no-argument Handler binds to the looper of the thread that loads this class, and
	 * messages run there.
	 */
	static Handler updateHandler = new Handler() {
		// Compacts the characters in place, keeping those not listed in delchars. For example, str
		// "a\b" with delchars "\" keeps 'a' and 'b' (j=2) and returns "ab".
		private String removeChars(String str, String delchars) { 
			char[] old = str.toCharArray();
			HashMap container = new HashMap();
			for (int i = 0; i < delchars.length(); i++) {
				container.put("" + delchars.charAt(i), "");
			}
			int j = 0;
			for (int i = 0; i < old.length; i++) {
				String s = (String) container.get("" + old[i]);
				if (s == null) {
					old[j] = old[i];
					j++;
				}
				
			}
			StringBuilder sb = new StringBuilder();
			for(int i = 0;i<j;i++){
				sb.append(old[i]);
			}
			return sb.toString();
		}
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				try {
					String data = (String) msg.obj;
					// arg2 carries the type from dispatchUpdateInfo. Type 0 suppresses a version
					// already installed; type 1 shows a toast when status is 0.
					final int type = msg.arg2;
					JSONObject jo = new JSONObject(data);
					if (jo != null) {
						int status = jo.optInt("status");
						if (status == 1) {

							String url = jo.optString("url");
							final String desc = jo.optString("desc");
							final String version = jo.optString("version");
							int version_code = jo.optInt("version_code");

							// Only for type 0: if the offered version equals the last one
							// installed, no dialog is shown.
							if (instance.lastInstallVersion != null
									&& type == 0) {
								String ver = new String(
										instance.lastInstallVersion);
								if (ver.compareTo(version) == 0) {
									return;
								}
							}

							if (instance != null
									&& instance.activity instanceof StreamAppMainActivity) {
								StreamAppMainActivity activity = (StreamAppMainActivity) instance.activity;
								// The main activity is told about the new version before the
								// dialog appears.
								activity.streamBaseNeedUpdate(version,
										version_code);
							}
							AlertDialog dialog = null;
							dialog = DialogUtil.initDialogTheme(instance.activity)
									.create();
							if (dialog != null) {
								final AlertDialog finalDialog = dialog;
								final String finalUrl = url;
								dialog.setTitle("更新");
								dialog.setMessage(desc);
								dialog.setButton(DialogInterface.BUTTON_POSITIVE,
										"下载安装",
										new DialogInterface.OnClickListener() {
											@SuppressLint("InlinedApi")
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finalDialog.dismiss();
												// Above API 9, DownloadManager fetches the APK. On
												// older devices, backslashes are stripped from the
												// URL and it is opened with ACTION_VIEW.
												if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
													DownloadManager downloadManager = (DownloadManager) instance.activity
															.getSystemService(Context.DOWNLOAD_SERVICE);
													Uri uri = Uri
															.parse(finalUrl);
													DownloadManager.Request request = new DownloadManager.Request(
															uri);
													request.setTitle(StreamAppUtils.getAppName(instance.activity)
															+ " " + version);
													request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
															| DownloadManager.Request.NETWORK_MOBILE);
													request.setVisibleInDownloadsUi(true);
													request.setAllowedOverRoaming(false);
													request.setMimeType("application/vnd.android.package-archive");
													// The file name is the text after the last '/'. For
													// example, ".../pkg/app-1.2.apk" gives
													// "app-1.2.apk". With no slash, lastIndexOf returns
													// -1 and the whole URL is used.
													int pos = finalUrl
															.lastIndexOf("/");
													String filename = finalUrl
															.substring(pos + 1);
													request.setDestinationInExternalPublicDir(
															Environment.DIRECTORY_DOWNLOADS,
															filename);
													long downloadId = downloadManager
															.enqueue(request);
													IntentFilter filter = new IntentFilter();
													filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
													// Registered on the activity; onReceive unregisters
													// it only after it finds a downloaded file path.
													instance.activity
															.registerReceiver(
																	instance,
																	filter);

													// The version and task id are saved so
													// installDownloadedUpdate can finish the install in
													// a later session. downloadId is kept only in memory
													// and filters completion broadcasts.
													instance.currentUpdateVersion = new String(
															version);
													instance.currentDownloadTaskId = downloadId;
													
													instance.saveState();
													instance.setDownloadId(downloadId);
												} else {
													String url = removeChars(
															finalUrl,
															"\\");
													Intent intent = new Intent(
															Intent.ACTION_VIEW);
													intent.setData(Uri
															.parse(url));
													instance.activity
															.startActivity(intent);
												}
											}
										});
								dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
										"取消", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finalDialog.dismiss();
												// Stored and saved to the state file.
												instance.lastCancelVersion = new String(version);
												instance.saveState();
											}
										});
								dialog.show();
							}
						} else if (status == 0 && type == 1) {
							Toast.makeText(instance.activity.getApplicationContext(), "已经是最新版本",
									Toast.LENGTH_SHORT).show();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public Activity activity = null;
	public long downloadId = 0;
	public String lastInstallVersion = null; // 最后一次安装的版本号
	public String lastCancelVersion = null; // 最后一次取消升级的版本号
	public String currentUpdateVersion = null; // 正在升级的版本号
	public long currentDownloadTaskId = 0; // 当前正在使用的下载任务id
	public String updateInfoFileName = "StreamappUpdata.info";
	public String rootPath = null;
	public String updateInfoFilePath = null;

	/**
	 * Replaces the static instance and then loads any saved state from updateInfoFilePath.
	 */
	public StreamApp_Updataer(Activity activity) {
		this.activity = activity;
		instance = this;
		rootPath = StringConst.STREAMAPP_KEY_ROOTPATH;
		updateInfoFilePath = rootPath + updateInfoFileName;

		loadState();
	}

	/**
	 * Installs only when an update download is recorded, the running version differs from it, and
	 * it is not the last installed version. Example: running "1.0", currentUpdateVersion "1.1",
	 * lastInstallVersion "1.0" installs and records "1.1". Returns true only when an install was
	 * started.
	 */
	public boolean installDownloadedUpdate() {
		boolean ret = false;
		if(currentUpdateVersion != null
				&& StreamAppUtils.getAppVersionName(activity).compareTo(currentUpdateVersion) != 0
				&& (lastInstallVersion == null || lastInstallVersion.compareTo(currentUpdateVersion)!=0)){
			String path = getDownloadedFilePath(currentDownloadTaskId);
			if(path != null){
				installApk(path, activity);
				lastInstallVersion = new String(currentUpdateVersion);
				saveState();
				ret = true;
			}
		}

		return ret;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null
				&& action
						.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// A missing extra gives 0. Broadcasts for other downloads are ignored, including every
			// broadcast before setDownloadId runs.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (id != this.downloadId) {
				return;
			}
			String filePathString = getDownloadedFilePath(id);
			if (filePathString != null) {
				installApk(filePathString, activity);
				lastInstallVersion = new String(currentUpdateVersion);
				saveState();
				activity.unregisterReceiver(this);
			}
		}
	}

	/**
	 * Reads the whole file, passes it through StreamAppUtils.decodeContent, then parses JSON.
	 * Missing keys load as "" rather than null, so installDownloadedUpdate then sees a non-null
	 * currentUpdateVersion.
	 */
	private void loadState() {
		try {
			File file = new File(updateInfoFilePath);
			if(file.exists()){
				FileInputStream in = new FileInputStream(file);
				if(in != null){
					// available() serves as the file length for a single read.
					byte[] buf = new byte[in.available()];
					in.read(buf);				
					String rawContent = new String(buf,"UTF-8");
					if(rawContent != null){
						String content = StreamAppUtils.decodeContent(rawContent);
						if(content != null){
							try {
								JSONObject jo = new JSONObject(content);
								if(jo != null){
									lastCancelVersion = jo.optString(lastCancelVersionKey);
									currentUpdateVersion = jo.optString(curUpdateVersionKey);
									currentDownloadTaskId = jo.optLong(curDownloadTaskIdKey);
									lastInstallVersion = jo.optString(lastInstallVersionKey);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}			
						}
					}
					in.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null fields are omitted by JSONObject.put, so they come back as "" after loadState.
	 */
	private JSONObject buildStateJson(){
		JSONObject jobj = new JSONObject();
		if(jobj != null){
			try {
				jobj.put(lastCancelVersionKey, lastCancelVersion);
				jobj.put(curUpdateVersionKey, currentUpdateVersion);
				jobj.put(curDownloadTaskIdKey, currentDownloadTaskId);
				jobj.put(lastInstallVersionKey, lastInstallVersion);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jobj;
	}

	/**
	 * Creates rootPath if needed and overwrites the whole file. Write errors are only printed, so
	 * state can silently fail to persist.
	 */
	private void saveState() {
		JSONObject jobj = buildStateJson();
		if(jobj != null){
			String content = jobj.toString();
			try {
				File file = new File(updateInfoFilePath);
				if(!file.exists()){
					File dir = new File(rootPath);
					if(!dir.exists()){
						dir.mkdirs();
					}
					file.createNewFile();
				}
				FileOutputStream out = new FileOutputStream(file);
				if(out != null){
					out.write(content.getBytes());
					out.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	   
	}

	@SuppressLint("InlinedApi")
	private String getDownloadedFilePath(long downloadId) {
		// Delegates to DownloadUtils; a null result means no finished file, and callers then skip
		// installing.
		return DownloadUtils.getDownloadPath(activity, downloadId);
	}

	private void installApk(String path, Context context) {
		ApkUtils.installAPK(context, path);
	}

	public void dispatchUpdateInfo(String data, Activity activity) {
		// Uses type 0, so an already-installed version is suppressed and no "up to date" toast
		// appears.
		dispatchUpdateInfo(data, activity, 0);
	}

	public void dispatchUpdateInfo(String data, Activity activity, int type) {
		Message msg = updateHandler.obtainMessage(1);
		msg.obj = data;
		msg.arg2 = type;
		updateHandler.sendMessage(msg);
		
		// sendMessage only queues the message. When called on the handler's own thread,
		// handleMessage runs after this assignment and so uses this activity.
		this.activity = activity;
	}
}
