/*
 * Keeps an in-memory list of recent errors, newest first and capped at MAX_ITEMS, and renders it
 * as text headed by the app's version. addError writes to the shared static list and getErrorLog
 * reads the same list, so every caller in the process sees one common log.
 */
package com.branebex.entrix.data;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.branebex.entrix.EntrixApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ErrorLog {

    public static class Item{
        Date date;
        int errorCode;
        String errorMessage;
    }

    private static ArrayList<Item> items = new ArrayList<>();

    public static final int MAX_ITEMS = 50;

    public static void addError(int errorCode, String errorMessage){
        Item item = new Item();

        item.date = new Date();
        item.errorCode = errorCode;
        item.errorMessage = errorMessage;

        //cada vegada que s'afegeix un error, es fa una ajustada per l'ampla de la llista
        if(items.size() >= MAX_ITEMS){
            items.remove(items.size()-1);
        }
        items.add(0, item);
    }

    public static String getErrorLog(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss");
        String txt = "";

        try
        {
            // The version lookup uses the application context held by EntrixApplication. If the
            // package isn't found, the stack trace is printed and the text starts with just the
            // newline.
            PackageInfo pInfo = EntrixApplication.context.getPackageManager().getPackageInfo(EntrixApplication.context.getPackageName(), 0);
            txt += "v. " + pInfo.versionName + "." + pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        txt += "\n";
        for(int i = 0; i < items.size(); i++){
            Item item = items.get(i);
            // Each line reads like "* dd/MM HH:mm:ss: code (message)". The date pattern carries no
            // year.
            txt += "* "+ sdf.format(item.date) + ": " + item.errorCode + " ("+item.errorMessage+")\n";
        }

        return txt;
    }
}
