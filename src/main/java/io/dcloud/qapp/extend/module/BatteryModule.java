/*
 * Reports the battery level and charging state once per getInfo call by registering a temporary
 * receiver for the battery-changed broadcast. The receiver hands a {level, charging} map to a
 * listener. The listener unregisters the receiver, clears the field and sends the success reply,
 * so each registration serves one report. onActivityDestroy unregisters a receiver that is still
 * waiting.
 */
package io.dcloud.qapp.extend.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BatteryModule extends BaseModule {

    /**
     * Non-null only while a one-shot request is waiting for its broadcast; getInfo skips
     * registration while it is set, so a call made meanwhile gets no reply.
     */
    public BroadcastReceiver mBatInfoReceiver = null;  
    
    @JSMethod(uiThread = true)
    public void getInfo(HashMap<String,Object> obj, final JSCallback callback){
        try  
        {  
            if ( mBatInfoReceiver == null )  
            {  
                mBatInfoReceiver = new BatteryReceiver(  
                        new BatteryInfoListener(){  
                            @Override  
                            public void onBatteryInfo( HashMap<String, Object> map )  
                            {  
                                // Unregistering first stops further battery broadcasts from
                                // reaching this listener; any failure is ignored.
                                try{
                                    mWXSDKInstance.getContext().unregisterReceiver(mBatInfoReceiver);
                                }catch(Exception e){}
                                mBatInfoReceiver = null;
                                if ( callback != null && map != null  )  
                                {  
                                    successCallback(callback, map, false);
                                }  
                            }  
                    }); 
                    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver normally gets
                    // the current state soon after registering rather than waiting for a change.
                    mWXSDKInstance.getContext().registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));  
            }  
        }  
        catch (Exception e)  
        {  
            // A failure during setup replies with an error and no data.
            errorCallback(callback, null, false);
        } 
        
    }
    
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        try{
            if(mBatInfoReceiver!=null){
                mWXSDKInstance.getContext().unregisterReceiver(mBatInfoReceiver);
            }
        }catch(Exception e){}
        // Exceptions from unregistering are ignored; the field is cleared either way.
        mBatInfoReceiver = null;
    }
    
    interface BatteryInfoListener {
        void onBatteryInfo(HashMap<String,Object> map);
    }
    
    static class BatteryReceiver extends BroadcastReceiver {  
        /**
         * Held softly; once the reference is cleared, broadcasts produce no report.
         */
        private SoftReference<BatteryInfoListener> listenerRef = null;  
          
        public BatteryReceiver(BatteryInfoListener listener){  
            this.listenerRef = new SoftReference<BatteryInfoListener>(listener);  
        }  
           
        @Override  
        public void onReceive(Context context, Intent intent) {  
              
            String action = intent.getAction();  
              
            if ( Intent.ACTION_BATTERY_CHANGED.equals( action ) )  
            {  
                // Missing extras default to level 0 and an unknown status. Example: level 57 with
                // status CHARGING gives {level: 57, charging: true}; a full battery reports
                // charging false, because only the CHARGING status counts.
                int level = intent.getIntExtra("level", 0);   
                int batteryStatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);   
                boolean isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING;   
                  

                if ( listenerRef != null && listenerRef.get() != null )  
                {  
                    HashMap<String,Object> map = new HashMap<String,Object>();
                    map.put("level", level);
                    map.put("charging", isCharging);
                    listenerRef.get().onBatteryInfo(map);  
                }  
            }  
              
          
        }  
    }
}
