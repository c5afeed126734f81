/*
 * Inserts an event, with an optional reminder, into the device calendar from a script's parameter
 * map once the read and write calendar permissions are granted. insert stores the callback and a
 * deferred insert, then either waits for onRequestPermissionsResult to run it or inserts at once.
 * insertEvent2Calendar validates the map, picks the content URIs and takes the first calendar
 * account's id. It then writes the event, followed by the reminder, and replies with the new event
 * id. Validation, account and insert failures reply with error code 202, while permission refusals
 * use the shared 201 reply.
 */
package io.dcloud.qapp.extend.module;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.Calendar;
import java.util.HashMap;

public class CalendarEvent extends BaseModule {
    
    /**
     * Content URIs; insertEvent2Calendar reassigns the calendars and events URIs by SDK level
     * before use, while the reminders URI stays fixed.
     */
    private String CALANDER_URL = "content://com.android.calendar/calendars";  
    private String CALANDER_EVENT_URL = "content://com.android.calendar/events";  
    private String CALANDER_REMIDER_URL = "content://com.android.calendar/reminders";  

    /**
     * Deferred insert and its callback, pending only while a permission prompt is open; both are
     * cleared once the result arrives or the request is refused.
     */
    private Runnable mRunnable = null;
    private JSCallback mJsCallback = null;
    @JSMethod
    public void insert(final HashMap<String, Object> params, final JSCallback callback){
    	mJsCallback = callback;
    	mRunnable = new Runnable() {
			
			@Override
			public void run() {
                insertEvent2Calendar(params, callback);				
			}
		};

        boolean permissionsRequested = checkPermissions("请允许读写日历事件", CALENDAR_REQUEST_PERMISSION, new PermissionRefusedListener(){

            @Override
            public void onPermissionRefused() {
                mJsCallback = null;
                mRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

        // No request was needed, so the pending state is dropped and the insert runs directly
        // within this call.
        if (!permissionsRequested) {
            mJsCallback = null;
            mRunnable = null;
            insertEvent2Calendar(params, callback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CALENDAR_REQUEST_PERMISSION :
                if (hasAllPermissionsGranted(grantResults)) {
                    if (mRunnable != null) {
                        mRunnable.run();
                        mRunnable = null;
                    }
                } else {
                    if (mJsCallback != null) {
                        errorPermissionsRefuseCallback(mJsCallback, false);
                    }
                }
                // Clearing both after either branch means a repeated result for this code does
                // nothing.
                mRunnable = null;
                mJsCallback = null;
                break;
        }
    }

    private void insertEvent2Calendar(HashMap<String, Object> params, JSCallback callback) {
        try {
            // Returns a message when title, startDate or endDate is missing; the 202 reply below
            // does not include that message.
            String errorMsg = checkParameters(params);
            if (!TextUtils.isEmpty(errorMsg)) {
                // 参数错误 callback
                if (callback != null) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put(RESULT_ERROR_CODE, 202);
                    result.put(RESULT_ERROR_MSG, "");
                    errorCallback(callback, result, false);//参数错误直接关闭
                }
                return;
            }

            // SDK levels 8 and above use the com.android.calendar authority, and older levels use
            // the calendar authority.
            if(Integer.parseInt(Build.VERSION.SDK) >= 8){
                CALANDER_URL = "content://com.android.calendar/calendars";
                CALANDER_EVENT_URL = "content://com.android.calendar/events";
           }else{
               CALANDER_URL = "content://calendar/calendars";
               CALANDER_EVENT_URL = "content://calendar/events";
           }

            // 获取日历账户的id
            int calID = checkCalendarAccount( mWXSDKInstance.getUIContext() );
            // A negative id means no calendar row was found, so nothing is inserted.
            if( calID < 0 ) {
                // can not get calendarAccount
                if (callback != null) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put(RESULT_ERROR_CODE, 202);
                    result.put(RESULT_ERROR_MSG, errorMsg);
                    errorCallback(callback, result, false);
                }
                return;
            }

            // 添加日历事件  
            ContentValues eventContentValues = new ContentValues();  
            // 对应calendarAccount的id  
            eventContentValues.put(Events.CALENDAR_ID, calID);  
            // For a missing title, including null or empty params that passed checkParameters,
            // get("title").toString() throws, and the catch turns that into a 202 reply.
            eventContentValues.put(Events.TITLE, params.get("title").toString() );
            if(params.containsKey("description")){
                eventContentValues.put(Events.DESCRIPTION, params.get("description").toString() );
            }  

           
            Calendar mCalendar = Calendar.getInstance();
            // startDate must arrive as a Long, otherwise the cast throws and the catch replies
            // 202; endDate is parsed from its string form, so any numeric type works there. The
            // Calendar round trip returns the same milliseconds, so 1000 in gives a start of 1000.
            mCalendar.setTimeInMillis((Long) params.get("startDate"));
            long start = mCalendar.getTime().getTime();
            String endDate = params.get("endDate").toString();
            mCalendar.setTimeInMillis(Long.parseLong(endDate));
            long end = mCalendar.getTime().getTime();
            eventContentValues.put(Events.DTSTART, start);  
            eventContentValues.put(Events.DTEND, end);
            // Defaults to the device's current zone unless the map supplies "timezone".
            String currentTimeZone = Time.getCurrentTimezone();
            if(params.containsKey("timezone")){
                currentTimeZone = params.get("timezone").toString();
            }
            eventContentValues.put(Events.EVENT_TIMEZONE, currentTimeZone);

            // Both Boolean true and the string "true" set ALL_DAY to 1; any other value leaves the
            // column unset.
            if(params.containsKey("allDay") && Boolean.valueOf(params.get("allDay").toString()) ){
                eventContentValues.put(Events.ALL_DAY,1);
            }
            if(params.containsKey("rrule")){
                //"rrule":"FREQ=YEARLY"
                eventContentValues.put(Events.RRULE,params.get("rrule").toString());
            }

            ContentValues reminderContentValues = null;
            if(params.containsKey("remindMinutes")){
                // Reminder columns are kept apart here and written to the reminders table once
                // the event exists.
                reminderContentValues = new ContentValues();
                // remindMinutes is parsed from its string form, so "15" and 15 both give a
                // reminder 15 minutes before the event; a non-numeric value throws into the catch.
                reminderContentValues.put(Reminders.MINUTES,Long.valueOf( params.get("remindMinutes").toString()) );
                reminderContentValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            }

            if(params.containsKey("organizer")){
                eventContentValues.put(Events.ORGANIZER, params.get("organizer").toString());
            }
            
            
            
            
            Uri eventUri = mWXSDKInstance.getUIContext().getContentResolver().insert( Uri.parse(CALANDER_EVENT_URL), eventContentValues );  
            // When the insert returns null, no callback is invoked.
            if (eventUri != null) {
                // 获取刚添加的event的id  
                long eventId = Long.parseLong( eventUri.getLastPathSegment() );
                if (reminderContentValues != null) {
                    reminderContentValues.put(Reminders.EVENT_ID, eventId);
                    mWXSDKInstance.getUIContext().getContentResolver().insert( Uri.parse(CALANDER_REMIDER_URL), reminderContentValues );
                }
                if (callback != null) {
                    successCallback(callback, eventId, false);
                }
            }
        } catch (Exception e) {
            // Permission-related SecurityExceptions reply as refused; any other exception replies
            // with an error result.
            if(e instanceof SecurityException && !TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Permission")){
                errorPermissionsRefuseCallback(callback,false);
            } else if (callback != null) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put(RESULT_ERROR_CODE, 202);
                result.put(RESULT_ERROR_MSG, String.valueOf(e.getMessage()));
                errorCallback(callback, result, false);
            }
        }
    }

    /**
     * Null or empty params pass with an empty result; otherwise the first missing key, checked in
     * the order title, startDate, endDate, decides the message.
     */
    private String checkParameters(HashMap<String, Object> params) {
        if (params == null || params.isEmpty()) {
            // leave it.
        } else {
            if (!params.containsKey("title")) {
                return "标题为空";
            } else if (!params.containsKey("startDate")) {
                return "事件开始时间为空";
            } else if (!params.containsKey("endDate")) {
                return "事件结束时间为空";
            }
        }
        return "";
    }

    /**
     * Queries every column of the calendars table and returns the _ID of the first row, or -1 when
     * the cursor is null or has no rows; the finally block closes the cursor on each return path.
     */
    private int checkCalendarAccount(Context context) {  
        int result = -1;
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALANDER_URL), null,  
                null, null, null);  
        try {   
            if (cursor == null) { // 查询返回空值  
                return result;  
            }  
            int count = cursor.getCount();  
            // 存在现有账户，取第一个账户的id返回  
            if (count > 0) {  
                cursor.moveToFirst();  
                return cursor.getInt(cursor.getColumnIndex(Calendars._ID));  
            } else {  
                return result;  
            }  
        } finally {  
            if (cursor != null) {  
                cursor.close();  
            }  
        }  
    }
   
}
