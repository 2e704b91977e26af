/*
 * Keeps the application context in a static field so that the static helpers can reach shared
 * preferences and package data. Pending events form a queue kept as one semicolon-joined string in
 * the EntrixPrefs file. addPendingEvent appends to it, sendPendingEvents sends the events as a
 * bracketed list through WSRESTDataManager, and clearPendingEvents drops the sent prefix once the
 * call reports success. The other helpers build device, OS and app version strings. Every helper
 * that uses context needs onCreate to have run first.
 */
package com.branebex.entrix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.Configuration;

import com.branebex.entrix.data.AppSession;
import com.branebex.entrix.data.WSRESTDataManager;

import java.util.ArrayList;

public class EntrixApplication extends Application implements Configuration.Provider {
	
    /**
     * Set in onCreate and stays null until then.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        EntrixApplication.context = getApplicationContext();
    }
    
    // WorkManager initialises itself on demand from this configuration.
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

	public static ArrayList<String> getPendingEvents() {

        SharedPreferences prefs = context.getSharedPreferences(Entrix.USER_PREFERENCES, Context.MODE_PRIVATE);
        // Returns null, not an empty list, when the key is missing or holds an empty string.
        // Otherwise stored "a;b" gives [a, b], and an event containing ';' comes back as separate
        // entries.
        if (prefs.contains(Entrix.UPK_PENDINGEVENTS)) {
            String value = prefs.getString(Entrix.UPK_PENDINGEVENTS, "");
            if (!value.equals("")) {
                String[] values = value.split(";");
                ArrayList<String> ret = new ArrayList<>();
                for (int i=0;i<values.length;i++){
                    ret.add(values[i]);
                }
                return ret;
            }
        }

        return null;
    }

    public static void addPendingEvent(String event) {

        // The whole list is loaded, the event appended and the list rejoined, so stored "a" plus
        // event "b" becomes "a;b".
        ArrayList<String> pendingEvents = getPendingEvents();
        if (pendingEvents ==  null) pendingEvents = new ArrayList<String>();

        pendingEvents.add(event);
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<pendingEvents.size();i++){
            if (i>0) sb.append(";");
            sb.append(pendingEvents.get(i));
        }

        SharedPreferences prefs = context.getSharedPreferences(Entrix.USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Entrix.UPK_PENDINGEVENTS, sb.toString());
        // commit writes synchronously, so a following getPendingEvents sees the new event.
        editor.commit();

    }

    public static void sendPendingEvents(final WSRESTDataManager request) {

        final AppSession.UserInfo userInfo = AppSession.getUserInfo();
        // Nothing is sent without user info that has phoneInfo, or without stored events.
        if (userInfo == null) return;
        if (userInfo.phoneInfo == null) return;

        ArrayList<String> pendingEvents = getPendingEvents();
        if (pendingEvents ==  null) return;
        if (pendingEvents.size()<=0) return;

        StringBuilder sb = new StringBuilder();
        // Events are joined with ", " inside brackets, so stored "a;b" is sent as "[a, b]".
        sb.append("[");
        for (int i=0;i<pendingEvents.size();i++){
            if (i>0) sb.append(", ");
            sb.append(pendingEvents.get(i));
        }
        sb.append("]");

        // The sent events are cleared only on success, so after a failure they stay stored and are
        // resent on the next call; events added meanwhile stay stored either way.
        request.EnviarEventosString(sb.toString(), userInfo.telephone, new WSRESTDataManager.WSRESTDataManagerListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                // The count is taken when the request is built. If events x and y are sent and z
                // is added before success, clearPendingEvents(2) leaves only z.
                if (errorCode==WSRESTDataManager.WS_SUCCESS) EntrixApplication.clearPendingEvents(pendingEvents.size());
            }
        });

    }



    /**
     * Removes the first {@code sent} events, those that were sent; events added after them stay.
     */
    public static void clearPendingEvents(int sent) {
        ArrayList<String> pendingEvents = getPendingEvents();
        SharedPreferences prefs = context.getSharedPreferences(Entrix.USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored "a;b;c" with sent 2 leaves "c". Sent 3 or more, or nothing stored, removes the
        // key.
        if (pendingEvents == null || pendingEvents.size() <= sent) editor.remove(Entrix.UPK_PENDINGEVENTS);
        else editor.putString(Entrix.UPK_PENDINGEVENTS, TextUtils.join(";", pendingEvents.subList(sent, pendingEvents.size())));
        editor.commit();
    }


    private static String capitalize(String s) {
        // Null or empty input gives "". Only the first character is uppercased, so "maker" becomes
        // "Maker".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A model that already starts with the manufacturer is not prefixed again: "maker" with
        // "maker X1" gives "Maker X1", and "maker" with "X1" also gives "Maker X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    public static String getSOVersion() {
        String s = "" + Build.VERSION.SDK_INT;
        String r = "" + Build.VERSION.RELEASE;
        // With release "13" and SDK level 33 the result is "13 (33)".
        if (r!=null) return r+" ("+s+")";
        return "? ("+s+")";
    }

    public static String getAppVersion() {
        try {
            String packagename = context.getPackageName();
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(packagename, 0);
            String version = packageinfo.versionName;
            int versionCode = packageinfo.versionCode;
            // With versionName "1.2" and versionCode 15 this gives "v. 1.2.15". A missing package
            // gives an empty string.
            return "v. "+version+"."+versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

}
