package com.branebex.entrix.remote;

import android.app.Activity;

import com.branebex.entrix.data.CDispositivo;

/**
 * Deny command for firmware 10 and up: the open handshake with the deny command byte, sending
 * the 16 byte phone frame too, and no acknowledgement to wait for.
 */
public class BLEDenyDoorCommand16 extends BLEOpenDoorCommand {

    public BLEDenyDoorCommand16(Activity appActivity, CDispositivo dispositivo, String idTrans, String idOper, String telephone, RemoteControllerCommandListener listener) {
        super(appActivity, dispositivo, idTrans, idOper, telephone, listener);
        mCommand = BLEDenyDoorCommand.CMD_DENY_DOOR;
        mWaitsAck = false;
    }
}
