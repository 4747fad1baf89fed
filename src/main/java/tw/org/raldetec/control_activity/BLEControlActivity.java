/*
 * Connects over GATT to the device address in the start intent, turns on notifications for each
 * characteristic that offers them, and hands each notification to DataTransform on the UI thread.
 * A connected state starts service discovery and opens MainTabActivity. onServicesDiscovered
 * queues the configuration descriptors, and writeNextDescriptor sends them one per
 * onDescriptorWrite. The link, its state, the last device type and the power flag are static, so
 * other screens read them and call disconnect or close without holding this activity.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tw.org.raldetec.exit.ExitConfirmActivity;
import tw.org.raldetec.sensordata.DataTransform;

/**
 * The BLE link to the device chosen in BLEListActivity. Opened with no device address, as
 * WiFiControlActivity does, it hands straight back.
 */
public class BLEControlActivity extends ExitConfirmActivity {
    private static final String TAG = "BLEControlActivity";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    // The standard Client Characteristic Configuration descriptor
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static Activity activity;
    public static int connectionState = 0;
    public static byte deviceType = 0;
    public static boolean showPower = false;
    static BluetoothGatt gatt;

    // Descriptors to write one at a time, as GATT runs one request at a time
    final List<BluetoothGattDescriptor> pendingDescriptors = new ArrayList<BluetoothGattDescriptor>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setExitMode(0);
        // Kept static so close() can finish this screen from another one.
        activity = this;

        String address = getIntent().getStringExtra(EXTRA_DEVICE_ADDRESS);
        // Without an address nothing connects: the screen returns RESULT_OK and ends. WifiPathTest
        // relies on this when WiFiControlActivity opens it for a result.
        if (address == null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Field initializers run before onCreate, so gattCallback is already set here. autoConnect
        // false asks for a direct connection.
        gatt = manager.getAdapter().getRemoteDevice(address).connectGatt(this, false, gattCallback);
    }

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "Connection state:" + newState);
            // Discovery results come later, in onServicesDiscovered. The tab screen opens at once,
            // before notifications are on.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = 1;
                gatt.discoverServices();
                startActivity(new Intent(BLEControlActivity.this, MainTabActivity.class));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = 0;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A notifying characteristic without the 2902 descriptor is enabled only on this side
            // and gets no descriptor write.
            for (BluetoothGattService service : gatt.getServices())
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            pendingDescriptors.add(descriptor);
                        }
                    }
            // Starts the write chain; with nothing queued it does nothing.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Whatever the status, the next queued descriptor goes out, so each write waits for
            // the previous one to finish.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Parsing is posted to the UI thread, where the display code runs.
            final byte[] data = characteristic.getValue();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onNotification(data);
                }
            });
        }
    };

    /**
     * Takes from the front, so descriptors go out in discovery order; an empty list ends the
     * chain.
     */
    void writeNextDescriptor(BluetoothGatt gatt) {
        if (!pendingDescriptors.isEmpty())
            gatt.writeDescriptor(pendingDescriptors.remove(0));
    }

    static void onNotification(byte[] data) {
        // Reply packets start with 0x81 0xAA and carry the reading type in byte 3: 0x2C for
        // battery and 0x14 for charging, the same 44 and 20 that MainTabActivity lists. Such
        // packets need at least four bytes. Any other packet is taken as pressure only when byte 1
        // is 0x88.
        if (data[0] == (byte) 0x81 && data[1] == (byte) 0xAA && data[3] == 0x2C) {
            DataTransform.parsePowerPercentage(data);
            showPower = true;
        } else if (data[0] == (byte) 0x81 && data[1] == (byte) 0xAA && data[3] == 0x14) {
            DataTransform.updatePowerChargingStatus(data, TAG);
        } else if (data[1] == (byte) 0x88) {
            // data[1] is 0x88 on this branch, so deviceType becomes 0x88. BlePathTest shows that
            // the charging result depends on this value.
            deviceType = data[1];
            DataTransform.updatePressureValues(data);
        }
    }

    /**
     * Only asks to disconnect; connectionState drops to 0 when the callback reports
     * STATE_DISCONNECTED.
     */
    public static void disconnect() {
        if (gatt != null)
            gatt.disconnect();
    }

    public static void close() {
        if (gatt != null) {
            // Nulling gatt makes a second close, or a later disconnect, skip the link.
            gatt.close();
            gatt = null;
        }
        connectionState = 0;
        if (activity != null)
            activity.finish();
    }
}
