/*
 * Receives a check's outcome: a success flag and an error code, 0 on success.
 */
package com.branebex.entrix.remote;

public interface BLECheckerListener {
    public void onResult(boolean result,int error);
}
