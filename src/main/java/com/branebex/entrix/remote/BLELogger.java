package com.branebex.entrix.remote;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log of the BLE traffic shown by the debug box.
 */
public class BLELogger {

    private static final CommandLogger logger = new CommandLogger();

    public static synchronized void log(String line) {
        logger.log(line);
    }

    /**
     * The last maxLines lines, or all of them when maxLines is negative.
     */
    public static synchronized String getLogString(int maxLines) {
        if (maxLines < 0 || logger.logContent.size() <= maxLines)
            return logger.getLogString();
        StringBuilder sb = new StringBuilder();
        for (int idx = logger.logContent.size() - maxLines; idx < logger.logContent.size(); idx++)
            sb.append(logger.logContent.get(idx) + "\n");
        return sb.toString();
    }
}
