/*
 * Lets scripts read the screen brightness and its mode from the system settings and write a new
 * brightness level, replying through the shared success and error helpers.
 */
package io.dcloud.qapp.extend.module;

import android.provider.Settings;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;

public class BrightnessModule extends BaseModule {

    @JSMethod(uiThread = true)
    public void getValue(HashMap<String,Object> obj, JSCallback cb){
        try {
            // Throws when the setting is absent, and the catch turns that into an error reply with
            // no data.
            int brightness = Settings.System.getInt(mWXSDKInstance.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS); 
            if ( cb != null )  
            {  
                successCallback(cb, brightness, false);
            }  
            
          } catch (Exception e) {   
            if ( cb != null )  
            {  
                errorCallback(cb, null, false);
            }  
          }
    }
    
    @JSMethod(uiThread = true)
    public void setValue(HashMap<String,Object> obj, JSCallback cb){
        // Steps 101, 102 and 103 mark a null argument map, a missing "value" key and a non-Integer
        // value; only zero versus nonzero matters below, and the reply carries no code.
        int errorCode = 101;
        if(obj!=null){
           errorCode = 102;
           if(obj.containsKey("value")){
              errorCode = 103;
              Object v = obj.get("value");
              if(v instanceof Integer){
                  errorCode = 0;
              }
           }
        }
        if(errorCode!=0){
            if ( cb != null )  
            {  
                errorCallback(cb, null, false);
            }  
            return ;
        }
        // The checks above guarantee here that obj is non-null and the value is an Integer.
        int brightness = (Integer)obj.get("value");
        try {
            // Clamps to the 0..255 range: -5 becomes 0 and 300 becomes 255.
            if(brightness<0){
                brightness = 0;
            }
            if(brightness>255){
                brightness = 255;
            }
            // Any exception from the write, such as a SecurityException, gives an error reply
            // instead of success.
            Settings.System.putInt(mWXSDKInstance.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);  
            if ( cb != null )  
            {  
                successCallback(cb, null, false);
            }  
        } catch (Exception e) {   
            if ( cb != null )  
            {  
                errorCallback(cb, null, false);
            }  
          }
    }
    
    @JSMethod(uiThread = true)
    public void getMode(HashMap<String,Object> obj, JSCallback cb) {
        
        try {
            // Android defines 0 as manual and 1 as automatic brightness mode; the raw int is sent
            // as the data.
            int mode = Settings.System.getInt(mWXSDKInstance.getContext().getContentResolver(), 
                                        Settings.System.SCREEN_BRIGHTNESS_MODE); 
            if ( cb != null )  
            {  
                successCallback(cb, mode, false);
            }  
          } catch (Exception e) {   
            if ( cb != null )  
            {  
                errorCallback(cb, null, false);
            }  
          } 
    }
}
