/*
 * Single callback carrying a success flag and an integer error code.
 */
package com.branebex.entrix.remote;

public interface RemoteControllerHwListener {
    void onResult(boolean theSuccess, int theErrorCode);
}
