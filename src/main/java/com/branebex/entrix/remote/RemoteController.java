/*
 * Single entry point that runs a remote-controller command and returns an integer status.
 */
package com.branebex.entrix.remote;

public interface RemoteController {

    int executeCommand(RemoteControllerCommand theCommand);
}
