/*
 * Callbacks a command uses to report its final success or error and its intermediate progress
 * levels.
 */
package com.branebex.entrix.remote;

public interface RemoteControllerCommandListener {

    void onSuccess(RemoteControllerCommand theCommand);
    void onProgress(RemoteControllerCommand theCommand, int theLevel);
    void onError(RemoteControllerCommand theCommand, int theErrorCode, String theErrorMessage);
}
