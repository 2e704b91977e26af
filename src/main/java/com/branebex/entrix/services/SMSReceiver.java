/*
 * Broadcast receiver with an empty constructor and an onReceive that does nothing, so any
 * broadcast it gets is ignored.
 */
package com.branebex.entrix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSReceiver extends BroadcastReceiver {

    public SMSReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
