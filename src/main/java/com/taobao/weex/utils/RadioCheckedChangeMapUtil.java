/*
 * Keeps a process-wide map from a string id to a list of listeners, so any radio button can
 * broadcast its checked change to every listener registered under the same id. The map is created
 * lazily on the first add, and setRadioChecked calls the listeners in the order they were
 * registered.
 */
package com.taobao.weex.utils;

import com.taobao.weex.ui.view.WXRadioButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RadioCheckedChangeMapUtil {
    private static HashMap<String,List<onRadioCheckedChangeListener>> radioCheckeds;
    public interface onRadioCheckedChangeListener{
        void onCheckedChanged(WXRadioButton radio, boolean isChecked);
    }

    public static void addRadioCheckedChangeListener(String id,onRadioCheckedChangeListener listener){
        if(radioCheckeds==null)
            radioCheckeds = new HashMap<>();
        List<onRadioCheckedChangeListener> listeners ;
        if(!radioCheckeds.containsKey(id)){
            listeners = new ArrayList<>();
            radioCheckeds.put(id, listeners);
        }else{
            listeners = radioCheckeds.get(id);
        }
        // Adding the same listener twice under one id keeps a single entry.
        if(!listeners.contains(listener))
            listeners.add(listener);

    }

    /**
     * An unknown id, or a map that was never created, is ignored, and any exception is swallowed.
     */
    public static void removeRadioCheckedChangeListener(String id,onRadioCheckedChangeListener listener){
        try {
            if (radioCheckeds != null && radioCheckeds.containsKey(id)) {
                List<onRadioCheckedChangeListener> listeners = radioCheckeds.get(id);
                listeners.remove(listener);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Passes the radio that changed to every listener registered under id; an id with no entry
     * does nothing.
     */
    public static void setRadioChecked(WXRadioButton radio,String id,boolean isChecked){
        if(radioCheckeds!=null && radioCheckeds.containsKey(id)){
            List<onRadioCheckedChangeListener> listeners = radioCheckeds.get(id);
            for(onRadioCheckedChangeListener listener : listeners)
                listener.onCheckedChanged(radio,isChecked);
        }
    }
}
