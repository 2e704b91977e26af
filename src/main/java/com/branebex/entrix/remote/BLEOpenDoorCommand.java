/*
 * Runs one open or deny exchange with a door as a state machine kept in mCommStatus, which
 * onDataReceived and onWriteDataResult dispatch on. startCommand waits 300 ms and then sends RNDA.
 * The SN reply yields two derived keys, and the ENCa reply proves the device derived the same DK1.
 * The RNDB reply builds the session payload and the two frames FINAL1 and FINAL2, which are
 * written one after the other as each write is confirmed. Every write and every received packet
 * restarts the 3 s timeout clock. Both fail and succeed end the state machine, disconnect and
 * report the outcome.
 */
package com.branebex.entrix.remote;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.branebex.entrix.data.CDispositivo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Opens a door. Handshake as BLEDenyDoorCommand (RNDA, SN, ENCa, RNDB, FINAL1), then the phone
 * frame, then the device's acknowledgement, encrypted with the session payload:
 * {0x04, clock (4 bytes, little endian, the phone's convention), status, history count, checksum}
 * followed, for non-basic devices, by one 16 byte block per history entry:
 * {encoded phone ending in 0 (10 bytes), clock (4), status, checksum}.
 * A status over 100 is reported as that error code.
 */
public class BLEOpenDoorCommand extends BLERemoteCommand {

    /**
     * Default command byte, placed at index 5 of the date frame built in onRNDBReceived.
     */
    public static final int CMD_OPEN_DOOR = 1;
    public static final byte ACK_FRAME = 0x04;

    public static final int COMM_WAITING_SN = 3;
    public static final int COMM_WAITING_ENCA = 4;
    public static final int COMM_WAITING_RNDB = 5;
    public static final int COMM_CONFIRM_RNDB_WRITE1 = 6;
    public static final int COMM_CONFIRM_RNDB_WRITE2 = 7;
    public static final int COMM_WAITING_HISTORY = 98;
    public static final int COMM_WAITING_FINAL_ACK = 99;

    /**
     * Milliseconds allowed from the last write or device packet before onTimeoutTicked fails the
     * command.
     */
    public static final int COMM_TIMEOUT = 3000;
    /**
     * Delay between startCommand and sending RNDA.
     */
    public static final int COMM_START_WAITTIME = 300;
    /**
     * Delay before each posted write is actually performed.
     */
    public static final int COMM_WRITE_WAITTIME = 100;

    public static class ACKHistoryItem {
        public String telephone;
        public long ACKDate;
        public int ACKStatus;
    }

    /** Device clock in seconds since the epoch. */
    public long ACKDate;
    /** Device clock less the phone's, in seconds. */
    public long ACKTimeInterval;
    public int ACKStatus;
    public ArrayList<ACKHistoryItem> ACKHistory;

    /**
     * Sent in the date frame; BLEDenyDoorCommand16 replaces it with the deny byte.
     */
    protected byte mCommand = CMD_OPEN_DOOR;
    /**
     * When false, the confirmed write of FINAL2 ends the command, and the ACK and history states
     * are never entered.
     */
    protected boolean mWaitsAck = true;

    private final CDispositivo mDispositivo;
    private final String mTelephone;
    /**
     * RNDA holds this side's 8 random bytes, DK1 and DK2 are the 24 byte keys derived from the
     * serial, mPayload is the 24 byte session key built from RNDB, and FINAL1 and FINAL2 are the
     * two frames written after RNDB.
     */
    private byte[] RNDA, DK1, DK2, mPayload, FINAL1, FINAL2;
    /**
     * Number of history blocks still expected; it counts down to zero in onHistoryReceived.
     */
    private int mHistoryLeft;
    /**
     * Volatile because onTimeoutTicked reads it and then posts its decision to the UI thread, so
     * it may read it from another thread.
     */
    private volatile long mCommTimeoutStart;

    public BLEOpenDoorCommand(Activity appActivity, CDispositivo dispositivo, String idTrans, String idOper, String telephone, RemoteControllerCommandListener listener) {
        super(appActivity, listener, idTrans, idOper);
        mDispositivo = dispositivo;
        mTelephone = telephone;
    }

    @Override
    public void startCommand(Object[] params) {
        super.startCommand(params);
        // The handshake write resets this clock again.
        mCommTimeoutStart = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startHandShake();
            }
        }, COMM_START_WAITTIME);
    }

    private void startHandShake() {
        RNDA = new byte[8];
        // A fresh challenge is drawn on every run, and the device must return it encrypted under
        // DK1.
        new SecureRandom().nextBytes(RNDA);
        // The state changes before the write is posted, so any reply is matched against the state
        // it answers.
        mCommStatus = COMM_WAITING_SN;
        write(RNDA, "RNDA");
    }

    private void write(final byte[] data, final String what) {
        // Restarting the clock here gives the 100 ms delay plus the device's answer a full 3 s.
        mCommTimeoutStart = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A command that failed or timed out during the delay sends nothing more.
                if (mCommStatus == COMM_ENDED) return;
                if (!writeData(data)) fail(ERROR_LOST_CONNECTION, "Error writing " + what);
            }
        }, COMM_WRITE_WAITTIME);
    }

    private void fail(int errorCode, String message) {
        // COMM_ENDED is set first so that pending writes and late callbacks see it and stop.
        mCommStatus = COMM_ENDED;
        disconnect();
        reportError(errorCode, message);
    }

    private void succeed() {
        mCommStatus = COMM_SUCCESS;
        disconnect();
        reportSuccess();
    }

    @Override
    protected void onTimeoutTicked() {
        // No timeout applies before the handshake starts or after the command has ended.
        if (mCommStatus == COMM_START || mCommStatus == COMM_SUCCESS || mCommStatus == COMM_ENDED) return;
        if (System.currentTimeMillis() - mCommTimeoutStart > COMM_TIMEOUT) {
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The state is checked again on the UI thread, since a packet or an ending may
                    // have arrived between the tick and this run.
                    if (mCommStatus != COMM_SUCCESS && mCommStatus != COMM_ENDED)
                        fail(ERROR_LOST_CONNECTION, "Timeout waiting for the device (" + mCommStatus + ")");
                }
            });
        }
    }

    @Override
    public void onWriteDataResult(boolean success) {
        if (!success) {
            // The guard keeps a command that has already ended from failing and reporting a second
            // time.
            if (mCommStatus != COMM_ENDED) fail(ERROR_LOST_CONNECTION, "Write failed (" + mCommStatus + ")");
            return;
        }
        // Only the confirmations for FINAL1 and FINAL2 move the state on; the RNDA write advances
        // through the SN packet instead.
        if (mCommStatus == COMM_CONFIRM_RNDB_WRITE1) {
            mCommStatus = COMM_CONFIRM_RNDB_WRITE2;
            // FINAL2 is sent only after FINAL1's write is confirmed, because Android GATT allows
            // just one outstanding write.
            write(FINAL2, "phone frame");
        } else if (mCommStatus == COMM_CONFIRM_RNDB_WRITE2) {
            if (mWaitsAck) {
                // The ACK gets its own full timeout, counted from the moment the last write is
                // confirmed.
                mCommTimeoutStart = System.currentTimeMillis();
                mCommStatus = COMM_WAITING_FINAL_ACK;
            } else {
                succeed();
            }
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Any packet restarts the timeout, including one that arrives in a state the switch
        // ignores.
        mCommTimeoutStart = System.currentTimeMillis();
        switch (mCommStatus) {
            case COMM_WAITING_SN:
                onSNReceived(data);
                break;
            case COMM_WAITING_ENCA:
                // Decrypting the packet with DK1 must give back exactly RNDA; any other result
                // means the device derived different keys.
                if (!Arrays.equals(Crypt.decrypt(data, DK1), RNDA)) {
                    fail(ERROR_INVALID_DATA, "Error invalid ENCA data");
                } else {
                    mCommStatus = COMM_WAITING_RNDB;
                }
                break;
            case COMM_WAITING_RNDB:
                onRNDBReceived(data);
                break;
            case COMM_WAITING_FINAL_ACK:
                onACKReceived(data);
                break;
            case COMM_WAITING_HISTORY:
                onHistoryReceived(data);
                break;
        }
    }

    private void onSNReceived(byte[] data) {
        // A shorter packet fails; when the packet is longer, only its first 8 bytes are used as
        // the serial.
        if (data.length < 8) {
            fail(ERROR_INVALID_DATA, "Error invalid SN Data");
            return;
        }
        byte[] sn = Arrays.copyOf(data, 8);
        // The same serial under the two master keys gives the two keys used later, DK1 for the
        // challenges and DK2 for the answers.
        DK1 = sessionKey(sn, BLEDenyDoorCommand.MK1);
        DK2 = sessionKey(sn, BLEDenyDoorCommand.MK2);
        mCommStatus = COMM_WAITING_ENCA;
    }

    /**
     * E(SN, MK) | E(SN, MK') | E(SN, MK), with MK' the key's halves swapped.
     */
    public static byte[] sessionKey(byte[] sn, byte[] mk) {
        // For mk = K1|K2 (its first two 8 byte blocks), mkPrima becomes K2|K1|K2; any third block
        // of mk is not used.
        byte[] mkPrima = new byte[24];
        System.arraycopy(mk, 8, mkPrima, 0, 8);
        System.arraycopy(mk, 0, mkPrima, 8, 8);
        System.arraycopy(mk, 8, mkPrima, 16, 8);
        byte[] dk = new byte[24];
        // Only the first 8 bytes of each encryption are kept, and the first and third blocks of dk
        // are always equal.
        System.arraycopy(Crypt.encrypt(sn, mk), 0, dk, 0, 8);
        System.arraycopy(Crypt.encrypt(sn, mkPrima), 0, dk, 8, 8);
        System.arraycopy(Crypt.encrypt(sn, mk), 0, dk, 16, 8);
        return dk;
    }

    private void onRNDBReceived(byte[] rndB) {
        // The payload uses the same block layout as sessionKey,
        // E(RNDB,DK1)|E(RNDA,DK2)|E(RNDB,DK1), so it depends on both sides' random values.
        mPayload = new byte[24];
        System.arraycopy(Crypt.encrypt(rndB, DK1), 0, mPayload, 0, 8);
        System.arraycopy(Crypt.encrypt(RNDA, DK2), 0, mPayload, 8, 8);
        System.arraycopy(Crypt.encrypt(rndB, DK1), 0, mPayload, 16, 8);

        long now = System.currentTimeMillis();
        // The value is in seconds, plus 3600 while the default zone is in summer time; for
        // example, 1000000 s in summer is sent as 1003600.
        int timeStamp = (int) (now / 1000) + dstFix(now);
        byte order = 0x00;
        // The frame is 2, the timestamp in little endian, the command, the order, and a checksum.
        // For example, a timestamp of 0x01020304 is sent as 04 03 02 01.
        byte[] bTrama = {(byte) 2, (byte) (timeStamp & 0XFF), (byte) ((timeStamp >> 8) & 0XFF), (byte) ((timeStamp >> 16) & 0XFF), (byte) ((timeStamp >> 24) & 0XFF), mCommand, order, 0};
        // The checksum makes all eight bytes sum to 0 modulo 256; for example, a sum of 0x37 gives
        // a checksum of 0xC9. onACKReceived and onHistoryReceived check the same rule.
        bTrama[7] = (byte) -sum(bTrama, 0, 7);

        FINAL1 = new byte[16];
        // FINAL1 is E(RNDB,DK2), the answer to the device's challenge, followed by the date frame
        // under the session payload.
        System.arraycopy(Crypt.encrypt(rndB, DK2), 0, FINAL1, 0, 8);
        System.arraycopy(Crypt.encrypt(bTrama, mPayload), 0, FINAL1, 8, 8);

        byte[] phoneFrame = new byte[16];
        phoneFrame[0] = 0x02;
        // The encoded phone is placed from byte 1 onward and must leave byte 15 free for the
        // checksum; any unused bytes stay zero.
        byte[] telEncoded = BLEUtil.encodeTelephone(mTelephone.replace(" ", ""));
        System.arraycopy(telEncoded, 0, phoneFrame, 1, telEncoded.length);
        phoneFrame[15] = (byte) -sum(phoneFrame, 0, 15);
        FINAL2 = Crypt.encrypt(phoneFrame, mPayload);

        Log.d("BTLib OpenDoorCommand", "SENDING DATE " + timeStamp + " COMMAND " + mCommand);
        // Setting the state before writing lets the confirmation of FINAL1 trigger FINAL2.
        mCommStatus = COMM_CONFIRM_RNDB_WRITE1;
        write(FINAL1, "RNDB data1");
    }

    private void onACKReceived(byte[] data) {
        byte[] ack = Crypt.decrypt(data, mPayload);
        // The decrypted ACK must be exactly 8 bytes long, start with ACK_FRAME and sum to 0 modulo
        // 256 including its checksum.
        if (ack.length != 8 || ack[0] != ACK_FRAME || (byte) (sum(ack, 0, 7) + ack[7]) != 0) {
            fail(ERROR_INVALID_DATA, "Error invalid ACK data");
            return;
        }
        ACKDate = deviceClock(ack, 1);
        // The result is positive when the device's clock is ahead of the phone's.
        ACKTimeInterval = ACKDate - System.currentTimeMillis() / 1000;
        ACKStatus = ack[5] & 0xff;
        ACKHistory = new ArrayList<ACKHistoryItem>();
        // Basic devices send no history, so their count byte is ignored. Otherwise byte 6 is read
        // unsigned, allowing 0 to 255 blocks.
        mHistoryLeft = mDispositivo.entrixType == CDispositivo.ENTRIX_TYPE_BASIC ? 0 : ack[6] & 0xff;
        if (mHistoryLeft > 0) {
            mCommStatus = COMM_WAITING_HISTORY;
        } else {
            finish();
        }
    }

    private void onHistoryReceived(byte[] data) {
        byte[] item = Crypt.decrypt(data, mPayload);
        // Each block must decrypt to 16 bytes whose sum is 0 modulo 256.
        if (item.length != 16 || (byte) (sum(item, 0, 15) + item[15]) != 0) {
            fail(ERROR_INVALID_DATA, "Error invalid history data");
            return;
        }
        ACKHistoryItem historyItem = new ACKHistoryItem();
        // Bytes 0 to 9 hold the phone, bytes 10 to 13 the clock and byte 14 the status.
        historyItem.telephone = BLEUtil.decodeTelephone(Arrays.copyOf(item, 10));
        historyItem.ACKDate = deviceClock(item, 10);
        historyItem.ACKStatus = item[14] & 0xff;
        ACKHistory.add(historyItem);
        // The command finishes only after the last announced block has arrived.
        if (--mHistoryLeft == 0) finish();
    }

    private void finish() {
        // Only the ACK's own status decides the outcome; the statuses in the history blocks do
        // not.
        if (ACKStatus > 100) {
            fail(ACKStatus, "Device error " + ACKStatus);
        } else {
            succeed();
        }
    }

    /**
     * The device keeps the clock the phone sends, one hour ahead in summer time.
     */
    private static long deviceClock(byte[] data, int offset) {
        // The four bytes are read as unsigned little endian; for example, 10 27 00 00 gives
        // 0x2710, which is 10000.
        long clock = (data[offset] & 0xffL) | (data[offset + 1] & 0xffL) << 8 | (data[offset + 2] & 0xffL) << 16 | (data[offset + 3] & 0xffL) << 24;
        // Subtracting the summer-time hour undoes the 3600 added when the timestamp was sent.
        return clock - dstFix(clock * 1000);
    }

    private static int dstFix(long millis) {
        // Returns 3600 seconds when the default time zone is in daylight time at that instant, and
        // 0 otherwise.
        return TimeZone.getDefault().inDaylightTime(new Date(millis)) ? 3600 : 0;
    }

    private static byte sum(byte[] data, int from, int to) {
        byte sum = 0;
        // Byte addition wraps modulo 256, and the end index `to` is exclusive.
        for (int i = from; i < to; i++) sum += data[i];
        return sum;
    }
}
