/*
 * Sends a deny command to a connected device after a challenge-response handshake driven by
 * incoming data and mCommStatus. startCommand waits, then startHandShake writes a random 8-byte
 * RNDA. onDataReceived routes each reply by state: the serial number SN yields session keys DK1
 * and DK2, the next block must decrypt under DK1 back to RNDA, and the RndB block builds a 24-byte
 * key and the final timestamped frame. A written frame is reported as success; a failed write or
 * check closes the GATT connection and reports an error.
 */
package com.branebex.entrix.remote;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.branebex.entrix.data.CDispositivo;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class BLEDenyDoorCommand extends BLERemoteCommand {

    public static final int CMD_DENY_DOOR = 3;

    private byte[] RNDA;

    public static final int COMM_WAITING_SN = 3;
    public static final int COMM_WAITING_ENCA = 4;
    public static final int COMM_WAITING_RNDB = 5;
    public static final int COMM_CONFIRM_RNDA_WRITE = 2;
    public static final int COMM_CONFIRM_RNDB_WRITE2 = 7;
    public static final int COMM_CONFIRM_RNDB_WRITE1 = 6;
    public static final int COMM_WAITING_FINAL_ACK = 99;


    public static final boolean COMM_TIMEOUT_ENABLED = false;
    public static final int COMM_TIMEOUT = 3000;
    private long mCommTimeoutStart;

    /**
     * Milliseconds before the handshake starts and before each write is posted to the main thread.
     */
    public static final int COMM_START_WAITTIME = 300;
    public static final int COMM_WRITE_WAITTIME = 100;

    /**
     * 24-byte master key; MK1Prima is built only from its first 16 bytes.
     */
    public static final byte[] MK1 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] MK1Prima;

    public static final byte[] MK2 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] MK2Prima;

    /**
     * Per-run values: SN from the device, session keys derived from it, and FINAL1, the 16 bytes
     * written last.
     */
    private byte[] SN, DK1, DK2, FINAL1;
    private String mTelephone;
    private Activity mAppActivity;

    /**
     * Starts in COMM_START and precomputes the prime keys, which depend only on the constant
     * master keys.
     */
    public BLEDenyDoorCommand(Activity appActivity, CDispositivo dispositivo, String idTrans, String idOper, String telephone, RemoteControllerCommandListener _listener) {
        super(appActivity, _listener, idTrans, idOper);
        mAppActivity = appActivity;
        mCommStatus = COMM_START;
        mTelephone = telephone;
        /*Generamos MK1 y MK2 prima*/
        MK1Prima = new byte[24];
        System.arraycopy(MK1, 8, MK1Prima, 0, 8); //primera parte de MK1' = segunda parte de MK1
        System.arraycopy(MK1, 0, MK1Prima, 8, 8); //segunda parte de MK1' = primera parte de MK1
        System.arraycopy(MK1, 8, MK1Prima, 16, 8); //tercera parte de MK1' = segunda parte de MK1

        MK2Prima = new byte[24];
        System.arraycopy(MK2, 8, MK2Prima, 0, 8); //primera parte de MK2' = segunda parte de MK2
        System.arraycopy(MK2, 0, MK2Prima, 8, 8); //segunda parte de MK2' = primera parte de MK2
        System.arraycopy(MK2, 8, MK2Prima, 16, 8); //tercera parte de MK2' = segunda parte de MK2
    }

    @Override
    public void startCommand(Object[] params) {
        super.startCommand(params);
        // The handshake starts COMM_START_WAITTIME after the base class setup, on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startHandShake();
            }
        }, COMM_START_WAITTIME);
    }

    public void disconnectAndClose() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    @Override
    protected void onTimeoutTicked(){
    }

    @Override
    public void onWriteDataResult(boolean success) {
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Data arriving in any other state, such as while the final write is pending, is ignored.
        switch (mCommStatus) {
            case COMM_WAITING_SN:
                onSNReceived(data);
                break;

            case COMM_WAITING_ENCA:
                onENCAReceived(data);
                break;

            case COMM_WAITING_RNDB:
                onRNDBReceived(data);
                break;
        }
    }

    private void startHandShake() {
        /*PRIMER BLOQUE: Generar número aleatorio (RndA)*/
        byte[] rndPrev = new byte[8];
        // A fresh RNDA per run is the challenge the device must later return encrypted under DK1.
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(rndPrev);
        RNDA = new byte[8];
        System.arraycopy(rndPrev, 0, RNDA, 0, 8);

        // State changes before the write is posted, so an SN reply is accepted as soon as it
        // arrives.
        mCommStatus = COMM_WAITING_SN;
        mCommTimeoutStart = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean result = writeData(RNDA);
                if (!result) {
                    mCommStatus = COMM_ENDED;
                    disconnectAndClose();
                    reportError(RemoteControllerCommand.ERROR_LOST_CONNECTION, "Error writing RNDA");
                }
            }
        }, COMM_WRITE_WAITTIME);
    }

    private void onSNReceived(byte[] data) {
        /* Seguimos con el segundo bloque:
         * - recibir el numero de serie (SN)
         * - generar las claves de sesión */
        SN = new byte[8];
        // Only the first 8 bytes of the reply are taken as SN.
        System.arraycopy(data, 0, SN, 0, 8);
        try {
            //generamos las claves de sesión
            DK1 = new byte[24];
            DK2 = new byte[24];
            // Each session key joins the first 8 bytes of three encryptions of SN: DK1 = E(SN,MK1)
            // | E(SN,MK1Prima) | E(SN,MK1), so its first and third blocks match; DK2 repeats this
            // with MK2.
            System.arraycopy(Crypt.encrypt(SN, MK1), 0, DK1, 0, 8);
            System.arraycopy(Crypt.encrypt(SN, MK1Prima), 0, DK1, 8, 8);
            System.arraycopy(Crypt.encrypt(SN, MK1), 0, DK1, 16, 8);

            System.arraycopy(Crypt.encrypt(SN, MK2), 0, DK2, 0, 8);
            System.arraycopy(Crypt.encrypt(SN, MK2Prima), 0, DK2, 8, 8);
            System.arraycopy(Crypt.encrypt(SN, MK2), 0, DK2, 16, 8);
        } catch (Exception e) {
            mCommStatus = COMM_ENDED;
            disconnectAndClose();
            reportError(RemoteControllerCommand.ERROR_INVALID_DATA, "Error invalid SN Data");
            return;
        }

        mCommStatus = COMM_WAITING_ENCA;
    }

    private void onENCAReceived(byte[] data) {
        //recibir SN encriptado (ENCa) y comprobar ENCa con el rndA

        /*** HERE CHECK RND_A ***/
        byte[] encA = Crypt.decrypt(data, DK1);
        // The device proves it derived the same DK1: its block must decrypt to exactly the RNDA
        // sent earlier, or the run ends as invalid data.
        if (!Arrays.equals(encA, RNDA)) {
            mCommStatus = COMM_ENDED;
            disconnectAndClose();
            reportError(RemoteControllerCommand.ERROR_INVALID_DATA, "Error invalid ENCA data");
            return;
        }

        mCommStatus = COMM_WAITING_RNDB;
    }

    private void onRNDBReceived(byte[] data) {
        //obtenemos RndB encriptado con DK2
        byte[] rndBEnc = Crypt.encrypt(data, DK2);

        ///Prepare 24 length payload:
        byte[] payload = new byte[24];

        /****** ENCR BLOQUE 1  ********/
        byte[] payloadDK1 = Crypt.encrypt(data, DK1);
        // The 24-byte key is E(RndB,DK1) | E(RNDA,DK2) | E(RndB,DK1), 8 bytes each, so blocks one
        // and three are identical.
        System.arraycopy(payloadDK1, 0, payload, 0, 8);

        /****** ENCR BLOQUE 2  ********/
        byte[] rndaDK2 = Crypt.encrypt(RNDA, DK2);
        System.arraycopy(rndaDK2, 0, payload, 8, 8);

        /****** ENCR BLOQUE 3  ********/
        byte[] rndbDK1 = Crypt.encrypt(data, DK1);
        System.arraycopy(rndbDK1, 0, payload, 16, 8);

        int timeStamp = (int) (System.currentTimeMillis() / 1000);

        /*** FIX del timestamp cuando estamos en horario de verano **/
        Date date = new Date(System.currentTimeMillis());
        if (TimeZone.getDefault().inDaylightTime(date)) {
            timeStamp += 3600;
        }

        // The frame is the little-endian timestamp, then command and order; e.g. 0x12345678 gives
        // bytes 0x78, 0x56, 0x34, 0x12, 3, 0.
        byte command = CMD_DENY_DOOR;
        byte order = 0x00;

        //                                                                   CUARTO BLOQUE --> Envío ENCb2
        byte[] frame = {(byte) (timeStamp & 0XFF), (byte) ((timeStamp >> 8) & 0XFF), (byte) ((timeStamp >> 16) & 0XFF), (byte) ((timeStamp >> 24) & 0XFF), command, order};

        Log.d("BTLIB DenyDoorCommand", "SENDING DATE: [" + frame[0] + "," + frame[1] + "," + frame[2] + "," + frame[3] + "] " + timeStamp);

        // Byte sum of the leading 2 and the frame, wrapping mod 256; negating it makes all eight
        // bytes of bTrama sum to zero, e.g. a sum of 0x7F gives 0x81.
        byte checksum = command;
        checksum += 2;
        checksum += order;
        checksum += frame[0];
        checksum += frame[1];
        checksum += frame[2];
        checksum += frame[3];

        byte negChecksum = (byte) -checksum;

        byte[] bTrama = {(byte) 2, frame[0], frame[1], frame[2], frame[3], command, order, negChecksum};
        // Encrypted under the 24-byte key; its first 8 bytes follow the first 8 bytes of
        // E(RndB,DK2) in FINAL1.
        byte[] trama = Crypt.encrypt(bTrama, payload);

        //FINAL1 (8 bytes RndB Encriptado clave2 + 8 bytes de trama encriptada con el payload)
        FINAL1 = new byte[16];
        System.arraycopy(rndBEnc, 0, FINAL1, 0, 8);
        System.arraycopy(trama, 0, FINAL1, 8, 8);

        //QUINTO BLOQUE -.Trama de 16 bytes con el teléfono codificado
        byte cmd = 0x02;
        byte[] payloadTrama = new byte[16];
        payloadTrama[0] = cmd;
        String telefono = mTelephone.replace(" ", "");
        byte[] telEncoded = BLEUtil.encodeTelephone(telefono);
        Log.d("BTLib OpenDoorCommand","Tel: "+telefono+" -> "+BLEUtil.decodeTelephone(telEncoded)+"("+telEncoded.length+")");

        byte chcksumB1 = cmd;
        int idx = 1;
        // Encoded bytes fill indexes 1 to 14; a 15th would land on the checksum slot and more
        // would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < telEncoded.length; i++) {
            payloadTrama[idx++] = telEncoded[i];
            chcksumB1 += telEncoded[i];
        }

        // Negated so the command byte, telephone bytes and this checksum add to zero mod 256.
        payloadTrama[15] = (byte) (-chcksumB1);

        Crypt.encrypt(payloadTrama, payload);

        Log.d("BTLib OpenDoorCommand", "ENVIO FINAL1: " + FINAL1);

        // Success is reported as soon as writeData accepts FINAL1; no reply is awaited.
        mCommStatus = COMM_CONFIRM_RNDB_WRITE1;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean result = writeData(FINAL1);
                if (!result) {
                    mCommStatus = COMM_ENDED;
                    disconnectAndClose();
                    reportError(RemoteControllerCommand.ERROR_LOST_CONNECTION, "Error writing RNDB data1");
                } else {
                    mCommStatus = COMM_SUCCESS;
                    reportSuccess();
                }

            }
        }, COMM_WRITE_WAITTIME);
    }
}
