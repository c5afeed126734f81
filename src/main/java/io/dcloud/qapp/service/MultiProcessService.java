/*
 * Runs a bound service that lets app containers in other processes drive the running-app
 * bookkeeping kept by AppManager. Each client binds, gets the shared MultiProcessServiceImpl stub,
 * and sends Bundles whose int FLAG picks an action. Session flags tie a component class to the
 * caller's binder in binderByClass and register the caller in clientCallbacks.
 * sendMessageToClient, removeAppBinder and the death callback find a client by matching those two
 * stores on binder identity. The public session, run and send methods synchronize on the service
 * instance, and onDestroy clears the stores and detaches from AppManager.
 */
package io.dcloud.qapp.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import io.dcloud.qapp.aidl.IMultiProcessClient;
import io.dcloud.qapp.aidl.IMultiProcessServer;
import io.dcloud.qapp.cache.AppManager;
import io.dcloud.qapp.log.DebugLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MultiProcessService extends Service {
	/**
	 * Set in onCreate and nulled in onDestroy, so the methods that use it expect to run between
	 * those two callbacks.
	 */
	private AppManager appManager;
	/**
	 * Maps a component class to the binder of the client that opened its session. Lookups compare
	 * binders with ==, and a put for the same class replaces the earlier binder, so each class
	 * maps to at most one client.
	 */
	private Map<Class, IBinder> binderByClass;
	/**
	 * Holds the registered clients; its death callback is how a client process that has died gets
	 * its class dropped from AppManager.
	 */
	private RemoteCallbackList<IMultiProcessClient> clientCallbacks;
	/**
	 * Created on the first onBind and returned again on later binds, so every client talks to the
	 * same stub.
	 */
	private MultiProcessServiceImpl serviceImpl;

	public MultiProcessService() {
		this.binderByClass = Collections.synchronizedMap(new HashMap<Class, IBinder>());
		this.clientCallbacks = new ClientCallbackList<IMultiProcessClient>();
		this.serviceImpl = null;
	}

	@Override
	public void onCreate() {
		DebugLog.log("multi_process", "MultiProcessService.onCreateImpl().Process.myPid()=" + Process.myPid());
		DebugLog.log("multi_process", "MultiProcessService.onCreateImpl()");
		super.onCreate();
		this.appManager = AppManager.getInstance( getApplicationContext() );
		// Gives AppManager a reference to this service; onDestroy sets it back to null.
		this.appManager.setMessengerService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		DebugLog.log("multi_process",
				"MultiProcessService.onBind().Process.myPid()=" + Process.myPid());
		DebugLog.log("multi_process", "MultiProcessService.onBind()");
		DebugLog.log("multi_process",
				"MultiProcessService.onBind().packageName=" + this.getPackageName());
		if (this.serviceImpl == null) {
			this.serviceImpl = new MultiProcessServiceImpl();
		}
		return this.serviceImpl;
	}

	@Override
	public void onDestroy() {
		DebugLog.log("multi_process", "MultiProcessService.onDestroyImpl()");
		// onCallbackDied checks binderByClass for null before it touches the map or appManager,
		// which guards against use after this teardown.
		this.binderByClass.clear();
		this.binderByClass = null;
		this.appManager.setMessengerService(null);
		this.appManager = null;
		this.serviceImpl = null;
		super.onDestroy();
	}

	/**
	 * Ends cls's session by removing its binder and, when a registered client has that same
	 * binder, unregistering it. Nothing happens when cls has no entry.
	 */
	public synchronized void removeAppBinder(Class<?> cls) {
		DebugLog.log("multi_process", "MultiProcessService.remove4RunningAppBinders()");
		IBinder binder = this.binderByClass.remove(cls);
		if (binder != null) {
			IMultiProcessClient iMultiProcessClient = null;
			// beginBroadcast must be paired with finishBroadcast, and only one broadcast may be
			// open at a time; the synchronized methods keep these calls sequential.
			int count = this.clientCallbacks.beginBroadcast();
			for (int i = 0; i < count; i++) {
				IMultiProcessClient item = this.clientCallbacks.getBroadcastItem(i);
				if (binder == item.asBinder()) {
					iMultiProcessClient = item;
					break;
				}
			}
			this.clientCallbacks.finishBroadcast();
			if (iMultiProcessClient != null) {
				this.clientCallbacks.unregister(iMultiProcessClient);
			}
		}
	}

	/** The class whose session client is client; null when it has none. */
	private synchronized Class<?> classOf(IInterface client) {
		// A linear scan comparing binder identity; a null client matches nothing, so the method
		// returns null.
		for (Map.Entry<Class, IBinder> entry : this.binderByClass.entrySet()) {
			if (client != null && entry.getValue() == client.asBinder()) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Sends bundle to the client whose binder is stored for cls and returns that client's int
	 * result. It returns 0 when no registered client has that binder, when the binder is dead, or
	 * when the call throws.
	 */
	public synchronized int sendMessageToClient(Class<?> cls, Bundle bundle) {
		DebugLog.log("multi_process", "MultiProcessService.sendMessage2Client()--1");
		IMultiProcessClient iMultiProcessClient = null;
		IBinder iBinder = this.binderByClass.get(cls);
		int count = this.clientCallbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			if (iBinder == this.clientCallbacks.getBroadcastItem(i).asBinder()) {
				iMultiProcessClient = this.clientCallbacks.getBroadcastItem(i);
				break;
			}
		}
		// The broadcast is closed before the remote call, so the outgoing call runs outside it.
		this.clientCallbacks.finishBroadcast();
		DebugLog.log("multi_process", "MultiProcessService.sendMessage2Client()--2");
		if (iMultiProcessClient != null) {
			DebugLog.log("multi_process", "MultiProcessService.sendMessage2Client()--3");
			// A dead binder is skipped and yields 0 without making the call.
			if (iMultiProcessClient.asBinder().isBinderAlive()) {
				DebugLog.log("multi_process", "MultiProcessService.sendMessage2Client()--4");
				try {
					DebugLog.log("multi_process", "MultiProcessService.sendMessage2Client()--5");
					return iMultiProcessClient.onServerSendData2Client(bundle);
				} catch (Exception e) {
					DebugLog.log("multi_process",
							"MultiProcessService.sendMessage2Client().e=" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		DebugLog.log("multi_process", "MultiProcessService.sendMessage2Client()--6");
		return 0;
	}

	class ClientCallbackList<E extends IInterface> extends RemoteCallbackList<E> {
		@Override
		public void onCallbackDied(E e) {
			DebugLog.log("multi_process", "MultiProcessService.RemoteCallbackListExt.onCallbackDied()");
			super.onCallbackDied(e);
			if (binderByClass != null) {
				// stop the app whose client binder has died
				Class<?> cls = classOf(e);
				if (cls != null) {
					appManager.removeRunningClass(cls);
				}
			}
		}

		@Override
		public boolean unregister(E e) {
			DebugLog.log("multi_process", "MultiProcessService.RemoteCallbackListExt.unregister()");
			return super.unregister(e);
		}

	}

	/**
	 * This is the binder handed to clients. Each call carries a Bundle whose int "FLAG" picks the
	 * action, and the returned Bundle goes back to the caller.
	 */
	public class MultiProcessServiceImpl extends IMultiProcessServer.Stub {
		public MultiProcessServiceImpl() {
		}

		@Override
		public Bundle onClientSendData2Server(Bundle bundle, IMultiProcessClient iMultiProcessClient)
				throws RemoteException {
			DebugLog.log("multi_process",
					"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server()");
			// A null or empty request gets null. A missing FLAG reads as 0 and, like any other
			// unknown value, matches no case and gets an empty reply.
			if (bundle == null || bundle.isEmpty()) {
				return null;
			}
			Bundle reply = new Bundle();
			switch (bundle.getInt("FLAG")) {
			case 1000:
				DebugLog.log("multi_process",
						"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_SESSION");
				startSession(bundle, iMultiProcessClient);
				break;
			case 1008:
				DebugLog.log("multi_process",
						"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_APP_BY_MAIN");
				startAppByMain(bundle);
				break;
			case 1007:
				DebugLog.log("multi_process",
						"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_GET_AVAILABLE_CLASS");
				Class availableClass = getAvailableClass(bundle);
				// The reply carries FLAG 1007 plus the class found for the request's appid under
				// "APP_CLASS".
				reply.putInt("FLAG", 1007);
				reply.putSerializable("APP_CLASS", availableClass);
				break;
			case 10005:
				DebugLog.log("multi_process",
						"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_SESSION_AND_RUN_CLASS");
				// The reply is replaced by the method's result. checkBeforeBind returns null, so a
				// non-empty request with this flag gets a null reply.
				reply = startSessionAndRunClass(bundle, iMultiProcessClient);
				break;
			case 1001:
				DebugLog.log("multi_process",
						"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_END_SESSION");
				endSession(bundle, iMultiProcessClient);
				break;
			case 1006:
				DebugLog.log("multi_process",
						"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_END_SESSION_AND_STOP_RUN_CLASS");
				endSessionAndStopClass(bundle, iMultiProcessClient);
				break;
			case 10002:
				DebugLog.log("multi_process",
						"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_RUN_CLASS");
				runClass(bundle);
				break;
			case 1003:
				DebugLog.log("multi_process",
						"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_STOP_RUN_CLASS");
				stopRunClass(bundle);
				break;
			case 1004:
				DebugLog.log("multi_process",
						"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_STOP_RUN_CLASS_BY_APP");
				stopRunClassByApp(bundle);
				break;
			case 1010:
				DebugLog.log("multi_process",
						"MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_MOVE_CLASS_2_STACK_TOP");
				moveClass2StackTop(bundle);
				break;
			case 1012:
				// the web-app container asks for the short name of its own activity
				Class<?> client = classOf(iMultiProcessClient);
				if (client != null) {
					// getShortClassName strips this service's package prefix. For example, package
					// a.b and class a.b.web.Act give ".web.Act", while a class outside that
					// package keeps its full name.
					reply.putString("activityNameSDK", new ComponentName(MultiProcessService.this, client).getShortClassName());
				}
				break;
			case 1014:
				// the web-app container asks to close its app: its container is told to finish
				Bundle finish = new Bundle();
				finish.putInt("FLAG", 2001);
				// The target class comes from the request's "APP_CLASS". The int result is
				// dropped, so the caller gets the empty reply either way.
				sendMessageToClient((Class<?>) bundle.getSerializable("APP_CLASS"), finish);
				break;
			}
			return reply;
		}

		/**
		 * Passes every transaction unchanged to the stub's own dispatch.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * Registers the caller under cls when a client is given, then marks cls as running for appIds.
	 * Unlike startSession, it does not check cls for null.
	 */
	public synchronized Bundle startSessionAndRunClass(Bundle bundle, IMultiProcessClient client) {
		Bundle result = null;
		DebugLog.log("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.startSessionAndRunClass()");
		if (bundle != null && !bundle.isEmpty()) {
			Class<?> cls = (Class<?>) bundle.getSerializable("APP_CLASS");
			String[] appIds = bundle.getStringArray("APP_IDS");
			if (client != null) {
				// Both stores get the same binder so that sendMessageToClient and removeAppBinder
				// can match them later.
				this.binderByClass.put(cls, client.asBinder());
				this.clientCallbacks.register(client);
			}
			appManager.addRunningClass(appIds, cls);
			result = checkBeforeBind(cls);
		}
		return result;
	}

	/**
	 * Returns null every time; that value becomes the 10005 reply.
	 */
	private Bundle checkBeforeBind(Class<?> cls) {
		DebugLog.log("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.checkBeforeBindServiceMessage()");
		return null;
	}

	/**
	 * Unregisters the caller when one is given, then tells AppManager that cls no longer runs.
	 */
	public synchronized void endSessionAndStopClass(Bundle bundle, IMultiProcessClient client) {
		DebugLog.log("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.endSessionAndStopClass()");
		if (bundle != null && !bundle.isEmpty()) {
			Class<?> cls = (Class<?>) bundle.getSerializable("APP_CLASS");
			if (client != null) {
				this.clientCallbacks.unregister(client);
			}
			appManager.removeRunningClass(cls);
		}
	}

	/**
	 * Links the pair only when both the class and the client are present; it does not mark the
	 * class as running.
	 */
	public synchronized void startSession(Bundle bundle, IMultiProcessClient client) {
		DebugLog.log("multi_process", "MultiProcessService.MultiProcessServiceImpl.startSession()");
		if (bundle != null && !bundle.isEmpty()) {
			Class<?> cls = (Class<?>) bundle.getSerializable("APP_CLASS");
			if (!(cls == null || client == null)) {
				this.binderByClass.put(cls, client.asBinder());
				this.clientCallbacks.register(client);
			}
		}
	}

	/**
	 * Removes the binder entry, unregisters the caller and marks cls as stopped.
	 * removeRunningClass is reached even when cls is null.
	 */
	public synchronized void endSession(Bundle bundle, IMultiProcessClient client) {
		DebugLog.log("multi_process", "MultiProcessService.MultiProcessServiceImpl.endSession()");
		if (bundle != null && !bundle.isEmpty()) {
			Class<?> cls = (Class<?>) bundle.getSerializable("APP_CLASS");
			if (cls != null) {
				this.binderByClass.remove(cls);
			}
			if (client != null) {
				this.clientCallbacks.unregister(client);
			}
			appManager.removeRunningClass(cls);
		}
	}

	/**
	 * Marks cls as running with an empty app-id array.
	 */
	public synchronized void runClass(Bundle bundle) {
		DebugLog.log("multi_process", "MultiProcessService.MultiProcessServiceImpl.runClass()");
		if (bundle != null && !bundle.isEmpty()) {
			bundle.getString("appid");
			Class<?> cls = (Class<?>) bundle.getSerializable("APP_CLASS");
			String[] array = new String[]{};
			appManager.addRunningClass(array, cls);
		}
	}

	public synchronized void stopRunClass(Bundle bundle) {
		DebugLog.log("multi_process", "MultiProcessService.MultiProcessServiceImpl.stopRunClass()");
		if (bundle != null && !bundle.isEmpty()) {
			Class<?> cls = (Class<?>) bundle.getSerializable("APP_CLASS");
			appManager.removeRunningClass(cls);
		}
	}

	/**
	 * Stops by the request's appid rather than by class.
	 */
	public synchronized void stopRunClassByApp(Bundle bundle) {
		DebugLog.log("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.stopRunClassByApp()");
		if (bundle != null && !bundle.isEmpty()) {
			String appId = bundle.getString("appid");
			appManager.removeRunningClassByApp(appId);
		}
	}

	/**
	 * Returns the .second member of what AppManager gives for the request's appid, or null for a
	 * null or empty bundle.
	 */
	public synchronized Class<?> getAvailableClass(Bundle bundle) {
		Class<?> cls = null;
		DebugLog.log("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.getAvailableClass()");
		if (bundle != null && !bundle.isEmpty()) {
			cls = appManager.getAvailableClass(
					bundle.getString("appid")).second;
		}
		return cls;
	}

	/**
	 * Passes the Parcelable under "intent" to AppManager and always returns 0.
	 */
	public synchronized int startAppByMain(Bundle bundle) {
		DebugLog.log("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.startAppByMain()");
		if (bundle != null && !bundle.isEmpty()) {
			Intent intent = bundle.getParcelable("intent");
			appManager.startAppByMain(intent);
		}
		return 0;
	}

	public synchronized void moveClass2StackTop(Bundle bundle) {
		DebugLog.log("multi_process",
				"MultiProcessService.MultiProcessServiceImpl.moveClass2StackTop()");
		if (bundle != null && !bundle.isEmpty()) {
			String appId = bundle.getString("appid");
			appManager.getRunningClass(appId);
		}
	}
}
