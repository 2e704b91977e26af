/*
 * Keeps a bounded in-memory list of timestamped log lines, filled only while Entrix.DEBUG_MODE is
 * set, and joins them with newlines for display.
 */
package com.branebex.entrix.remote;

import com.branebex.entrix.Entrix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommandLogger {

    public static int MAX_LINES = 1000;

    public ArrayList<String> logContent = new ArrayList<>();

    public void clear(){
        logContent = new ArrayList<>();
    }

    public void log(String theLogLine){
        if (Entrix.DEBUG_MODE){
            if (theLogLine.equals("")){
                logContent.add(" ");
            }else {
                String timeStamp = new SimpleDateFormat("dd HH:mm:ss.SSS").format(new Date());
                // The trim runs before the add, so the list levels off at MAX_LINES + 1 entries;
                // blank entries bypass the trim entirely.
                if (logContent.size() > MAX_LINES)
                    logContent.remove(0);
                logContent.add(timeStamp + ": " + theLogLine);
            }
        }
    }


    public String getLogString(){
        StringBuilder sb = new StringBuilder();
        for (int idx=0; idx<logContent.size(); idx++)
            sb.append(logContent.get(idx)+"\n");
        return sb.toString();
    }

}
