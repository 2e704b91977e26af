/*
 * Background job that WorkManager runs every 15 minutes to call ObtenerAccesosRemote for the
 * stored user and to upload events queued in EntrixApplication. doWork returns early when another
 * run is active, when there is no connected network or when no user is stored, then fires both
 * requests and blocks on a two-count latch until both callbacks arrive or five minutes pass. A
 * static flag shared by all instances keeps runs from overlapping, and each return reports
 * success, so WorkManager does not retry.
 */
package com.branebex.entrix.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.data.AppSession;
import com.branebex.entrix.data.CPhoneInfo;
import com.branebex.entrix.data.WSRESTDataManager;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateLocalDataWork extends Worker {

    public static final int UPDATE_INTERVAL_MINUTES = 15;
    public static final int UPDATE_TIMEOUT_MINUTES = 5;

    /**
     * Process-wide guard against overlapping runs: set by the compareAndSet in doWork and cleared
     * just before its final return.
     */
    private static final AtomicBoolean working = new AtomicBoolean(false);

    /**
     * Asks for a run every UPDATE_INTERVAL_MINUTES with no constraints; WorkManager does not
     * accept periodic intervals shorter than 15 minutes.
     */
    public static void scheduleUpdates(){
        Log.d("ENTRIX", "UPDATE WORK: REGISTERING");
        PeriodicWorkRequest workRequest =
            new PeriodicWorkRequest.Builder(UpdateLocalDataWork.class, UPDATE_INTERVAL_MINUTES
                , TimeUnit.MINUTES)
            .build();
        WorkManager workManager = WorkManager.getInstance(EntrixApplication.context);
        workManager.enqueue(workRequest);
        Log.d("ENTRIX", "UPDATE WORK: REGISTERED");
    }

    public UpdateLocalDataWork(Context appContext, WorkerParameters workerParams)
    {
        super(appContext, workerParams);
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public Result doWork() {
        Log.d("ENTRIX", "UPDATE WORK: STARTING!!!");
        // Cheap early exit; the compareAndSet further down is the check that actually claims the
        // flag.
        if (working.get()){
            Log.d("ENTRIX", "UPDATE WORK: ALREADY WORKING!!!");
            return Result.success();
        }
        if (!isNetworkAvailable())
            return Result.success();

        Log.d("ENTRIX", "UPDATE WORK: STARTING!!!");

        AppSession.UserInfo userData = AppSession.getUserInfo();
        if (userData==null) {
            Log.d("ENTRIX", "UPDATE WORK: NO USER...");
            return Result.success();
        }


        // Claims the flag atomically so two workers that both passed the earlier check cannot run
        // together.
        if (!working.compareAndSet(false, true)) return Result.success();
        try {


            // One count for the access request and one for the pending-event upload, which is
            // counted down at once when nothing is queued.
            CountDownLatch latch = new CountDownLatch(2);

            Log.d("ENTRIX", "UPDATE WORK: " + userData.telephone);

            WSRESTDataManager dataManager = new WSRESTDataManager();
            dataManager.ObtenerAccesosRemote(userData.telephone, userData.deviceToken, new WSRESTDataManager.ObtenerAccesosListener() {
                @Override
                public void onSuccess(boolean theRequest, CPhoneInfo thePhoneInfo) {
                    Log.d("ENTRIX", "UPDATE WORK: SUCCESS!");
                    latch.countDown();
                }

                @Override
                public void onError(int theErrorCode, String theErrorMessage) {
                    Log.d("ENTRIX", "UPDATE WORK: ERROR " + theErrorCode + " - " + (theErrorMessage == null ? "" : theErrorMessage));
                    // these errors invalidate the stored session
                    if (theErrorCode == WSRESTDataManager.ERROR_WS_DIFFERENTTOKENS
                            || theErrorCode == WSRESTDataManager.ERROR_WS_INVALIDPHONE
                            || theErrorCode == WSRESTDataManager.ERROR_WS_INVALIDDEVICE) {
                        AppSession.resetUserInfo();
                    }
                    latch.countDown();
                }
            });

            Log.d("ENTRIX", "UPDATE WORK: CHECKING PENDING EVENTS");

            ArrayList<String> pendingEvents = EntrixApplication.getPendingEvents();
            if (pendingEvents != null && pendingEvents.size() > 0) {
                Log.d("ENTRIX", "UPDATE WORK: SENDING " + pendingEvents.size() + " PENDING EVENTS...");
                // Joins the queued strings into one bracketed, comma-separated list, so entries a
                // and b are sent as [a, b].
                StringBuilder auxBuilder = new StringBuilder("[");
                for (int idx = 0; idx < pendingEvents.size(); idx++) {
                    if (idx > 0)
                        auxBuilder.append(", ");
                    auxBuilder.append(pendingEvents.get(idx));
                }
                auxBuilder.append("]");
                // This listener reports every outcome through onError, with WS_SUCCESS meaning the
                // upload worked; only then are the sent entries cleared, using the count captured
                // here.
                dataManager.EnviarEventosString(auxBuilder.toString(), userData.telephone, new WSRESTDataManager.WSRESTDataManagerListener() {
                    @Override
                    public void onError(int theErrorCode, String theErrorMessage) {
                        if (theErrorCode == WSRESTDataManager.WS_SUCCESS) {
                            EntrixApplication.clearPendingEvents(pendingEvents.size());
                            Log.d("ENTRIX", "UPDATE WORK: PENDING EVENTS SENT!");
                        } else {
                            Log.d("ENTRIX", "UPDATE WORK: PENDING EVENTS NOT SENT!");
                        }
                        latch.countDown();
                    }
                });

            } else {
                Log.d("ENTRIX", "UPDATE WORK: NO PENDING EVENTS!");
                latch.countDown();
            }

            boolean completed = false;
            try {
                Log.d("ENTRIX", "UPDATE WORK: WAITING...");
                // Blocks this worker thread for up to UPDATE_TIMEOUT_MINUTES; completed stays
                // false on timeout or interrupt, yet the result is success either way.
                completed = latch.await(UPDATE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (completed) {
                Log.d("ENTRIX", "UPDATE WORK: FINISHED SUCCESSFULLY...");
            } else {
                Log.d("ENTRIX", "UPDATE WORK: FINISHED WITHOUT COMPLETION...");
            }
        }catch (IllegalStateException ex){
            Log.d("ENTRIX", "UPDATE WORK ILLEGAL STATE...");
        }
        Log.d("ENTRIX", "UPDATE WORK EXITING...");
        // Clears the guard so the next scheduled run can proceed.
        working.set(false);
        return Result.success();
    }
}
