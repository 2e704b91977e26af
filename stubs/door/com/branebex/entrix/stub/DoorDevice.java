/*
 * Stand-in for a door device, played through Robolectric's Bluetooth shadows. It advertises
 * "EN" + its code without dashes with the RX service, exposes the RX (write) and TX (notify)
 * characteristics, and plays the door's side of the protocol of remote/BLEOpenDoorCommand: it
 * answers RNDA with its serial number, ENCa and RNDB, checks FINAL1 (3DES with the master keys,
 * command byte, clock, checksum) and the phone frame, and for an open sends the acknowledgement
 * with its clock, a status and, unless basic, the access history it keeps. It can keep a wrong
 * clock (status 101), answer another status, or stay silent.
 */
package com.branebex.entrix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.branebex.entrix.remote.BLEDenyDoorCommand;
import com.branebex.entrix.remote.BLEOpenDoorCommand;
import com.branebex.entrix.remote.BLERemoteCommand;
import com.branebex.entrix.remote.BLEUtil;
import com.branebex.entrix.remote.Crypt;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DoorDevice {

    /** One access the device keeps: the phone, the device's clock then, the status. */
    public static class Access {
        public final String telephone;
        public final long clock;
        public final int status;

        public Access(String telephone, long clock, int status) {
            this.telephone = telephone;
            this.clock = clock;
            this.status = status;
        }
    }

    /** Seconds the clock differs from the phone's beyond which the device answers 101. */
    public static final int CLOCK_TOLERANCE = 300;

    public final BluetoothDevice device;
    public final boolean basic;
    /** Seconds this device's clock runs ahead of the phone's. */
    public long clockOffset = 0;
    /** Status answered to an open when the clock is right; over 100 is an error. */
    public int status = 0;
    /** Never completes a connection. */
    public boolean silent = false;
    public final List<Access> history = new ArrayList<>();
    /** Commands received in a valid FINAL1 (BLEOpenDoorCommand.CMD_OPEN_DOOR or the deny byte). */
    public final List<Integer> commands = new ArrayList<>();
    /** Phones received in a valid phone frame. */
    public final List<String> phones = new ArrayList<>();
    public int connections = 0;

    private final String name;
    private final byte[] serial = new byte[8];
    private final SecureRandom random = new SecureRandom();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DoorDevice(String code, String address, boolean basic) {
        this.basic = basic;
        name = "EN" + code.replace("-", "");
        random.nextBytes(serial);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Comes into range: seen by the scans that start from now on and by those running. */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(BLERemoteCommand.RX_SERVICE_UUID.getLeastSignificantBits());
        uuid.putLong(BLERemoteCommand.RX_SERVICE_UUID.getMostSignificantBits());
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06, 17, 0x07}, 0, 5);
        out.write(uuid.array(), 0, 16);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** A connection from the app: this device's side of one GATT session. */
    private void accept(BluetoothGatt gatt) {
        connections++;
        if (silent) return;
        new Session(gatt);
    }

    private long clock() {
        long now = System.currentTimeMillis();
        return now / 1000 + (TimeZone.getDefault().inDaylightTime(new Date(now)) ? 3600 : 0) + clockOffset;
    }

    private class Session extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic tx;
        byte[] rndA, rndB, dk1, dk2, payload;
        int command = -1;
        long appClock;

        Session(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(BLERemoteCommand.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BLERemoteCommand.RX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            tx = new BluetoothGattCharacteristic(BLERemoteCommand.TX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(BLERemoteCommand.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(tx);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(tx);
            shadow.setGattCallback(this);
            handler.postDelayed(() -> shadow.notifyConnection(device.getAddress()), 20);
        }

        // the app's callback gets every event; writes to RX are this device's input

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            handler.post(() -> received(data));
        }

        private void notifyApp(byte[] value) {
            handler.postDelayed(() -> app.onCharacteristicChanged(gatt, tx, value), 10);
        }

        private void received(byte[] data) {
            if (rndA == null && data.length == 8) {
                rndA = data;
                dk1 = BLEOpenDoorCommand.sessionKey(serial, BLEDenyDoorCommand.MK1);
                dk2 = BLEOpenDoorCommand.sessionKey(serial, BLEDenyDoorCommand.MK2);
                rndB = new byte[8];
                random.nextBytes(rndB);
                notifyApp(serial);
                notifyApp(Crypt.encrypt(rndA, dk1));
                notifyApp(rndB);
            } else if (rndB != null && command < 0 && data.length == 16) {
                receivedFinal(data);
            } else if (command == BLEOpenDoorCommand.CMD_OPEN_DOOR || command == BLEDenyDoorCommand.CMD_DENY_DOOR) {
                receivedPhone(data);
            }
        }

        private void receivedFinal(byte[] data) {
            if (!Arrays.equals(Arrays.copyOf(data, 8), Crypt.encrypt(rndB, dk2))) return;
            payload = new byte[24];
            System.arraycopy(Crypt.encrypt(rndB, dk1), 0, payload, 0, 8);
            System.arraycopy(Crypt.encrypt(rndA, dk2), 0, payload, 8, 8);
            System.arraycopy(Crypt.encrypt(rndB, dk1), 0, payload, 16, 8);
            byte[] frame = Crypt.decrypt(Arrays.copyOfRange(data, 8, 16), payload);
            // checksum: command + 2 + order + clock bytes, negated
            byte sum = 2;
            for (int i = 1; i < 7; i++) sum += frame[i];
            if (frame[0] != 2 || (byte) (sum + frame[7]) != 0) return;
            appClock = (frame[1] & 0xffL) | (frame[2] & 0xffL) << 8 | (frame[3] & 0xffL) << 16 | (frame[4] & 0xffL) << 24;
            command = frame[5];
            commands.add(command);
        }

        private void receivedPhone(byte[] data) {
            byte[] frame = Crypt.decrypt(data, payload);
            byte sum = 0;
            for (int i = 0; i < 15; i++) sum += frame[i];
            if (frame.length != 16 || frame[0] != 2 || (byte) (sum + frame[15]) != 0) return;
            String telephone = BLEUtil.decodeTelephone(Arrays.copyOfRange(frame, 1, 15));
            phones.add(telephone);
            if (command != BLEOpenDoorCommand.CMD_OPEN_DOOR) return;

            long clock = clock();
            int answer = Math.abs(clock - appClock) > CLOCK_TOLERANCE ? 101 : status;
            List<Access> sent = basic ? new ArrayList<>() : new ArrayList<>(history);
            byte[] ack = {BLEOpenDoorCommand.ACK_FRAME, 0, 0, 0, 0, (byte) answer, (byte) sent.size(), 0};
            putClock(ack, 1, clock);
            ack[7] = (byte) -sum(ack, 7);
            notifyApp(Crypt.encrypt(ack, payload));
            for (Access access : sent) {
                byte[] item = new byte[16];
                byte[] encoded = BLEUtil.encodeTelephone(access.telephone);
                System.arraycopy(encoded, 0, item, 0, Math.min(encoded.length, 10));
                putClock(item, 10, access.clock);
                item[14] = (byte) access.status;
                item[15] = (byte) -sum(item, 15);
                notifyApp(Crypt.encrypt(item, payload));
            }
            history.removeAll(sent);
            history.add(new Access(telephone, clock, answer));
        }
    }

    private static void putClock(byte[] frame, int offset, long clock) {
        for (int i = 0; i < 4; i++) frame[offset + i] = (byte) (clock >> (8 * i));
    }

    private static byte sum(byte[] data, int to) {
        byte sum = 0;
        for (int i = 0; i < to; i++) sum += data[i];
        return sum;
    }
}
