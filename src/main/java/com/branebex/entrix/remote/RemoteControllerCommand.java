/*
 * Base class for one remote-controller command: it holds the listeners, the target device id and a
 * once-only ended flag, and fans out success, progress and error reports to every listener.
 * startCommand starts a 100 ms ticker that calls onTimeoutTicked, which subclasses override; the
 * first reportSuccess or reportError stops the ticker and marks the command ended, so later final
 * reports are ignored. Progress reports are not gated and still reach listeners after the end.
 */
package com.branebex.entrix.remote;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteControllerCommand {

    /**
     * Status codes: zero is success, negative values are errors and positive values are progress
     * levels, with 99 for abort and 100 for end.
     */
    public static int SUCCESS = 0;
    public static int ERROR_NO_HARDWARE = -1;
    public static int ERROR_HW_NOT_CHECKED = -2;
    public static int ERROR_CONNECTING = -3;
    public static int ERROR_NO_REMOTE = -4;
    public static int ERROR_INVALID_DATA = -5;
    public static int ERROR_LOST_CONNECTION = -6;
    public static int ERROR_DISCONNECTED = -7;
    public static int ERROR_BUSY = -10;
    public static int PROGRESS_STARTING = 1;
    public static int PROGRESS_CONNECTING = 2;
    public static int PROGRESS_CONNECTED = 3;
    public static int PROGRESS_VALIDATING = 4;
    public static int PROGRESS_VALIDATED = 5;
    public static int PROGRESS_SENDINGDATA = 6;
    public static int PROGRESS_RETRYING = 7;
    public static int PROGRESS_ABORTED = 99;
    public static int PROGRESS_ENDED = 100;

    protected Activity mAppActivity;

    protected ArrayList<RemoteControllerCommandListener> mListeners;
    protected String mDeviceId;
    protected boolean mEnded;

    protected Timer mTimerHandler;

    public CommandLogger mLogger = new CommandLogger();


    public RemoteControllerCommand(Activity theAppActivity, RemoteControllerCommandListener theListener, String theDeviceId){
        mAppActivity = theAppActivity;
        mListeners = new ArrayList<>();
        mListeners.add(theListener);
        mDeviceId = theDeviceId;
        mEnded = false;
    }

    public void addListener(RemoteControllerCommandListener theListener){
        mListeners.add(theListener);
    }

    public String getDeviceId(){
        return mDeviceId;
    }

    public void reportSuccess(){
        if (mEnded)
            return;
        stopTimeout();
        mEnded = true;
        for (RemoteControllerCommandListener listener:mListeners) {
            listener.onSuccess(this);
        }
    }

    public void reportProgress(int theLevel){
        for (RemoteControllerCommandListener listener:mListeners){
            listener.onProgress(this, theLevel);
        }
    }

    public void reportError(int theErrorCode, String theErrorMessage){
        if (mEnded)
            return;
        stopTimeout();
        mEnded = true;
        for (RemoteControllerCommandListener listener:mListeners) {
            listener.onError(this, theErrorCode, theErrorMessage);
        }
    }

    public void startCommand(Object[] theCommandData){
        mTimerHandler = new Timer();
        // The first tick comes after 100 ms, then one every 100 ms on the Timer's own background
        // thread, not on the Activity's UI thread.
        mTimerHandler.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimeoutTicked();
            }
        }, 100, 100);
    }

    /**
     * The null check lets both final reports call this even when no timer was ever started.
     */
    protected void stopTimeout(){
        if (mTimerHandler!=null){
            mTimerHandler.cancel();
            mTimerHandler = null;
        }
    }

    protected void onTimeoutTicked(){

    }

}
