/*
 * Robolectric tests of the BLE path. The first test drives the screens in order: launcher, scan
 * list, control screen, a shadow GATT connection with one notifying characteristic, the tab and
 * the gauge. It feeds packets from SensorDevice and then exits through the back-key dialog. The
 * second test feeds packets straight into BLEControlActivity.onNotification to check that the
 * charging result depends on the stored device type.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import stubs.SensorDevice;
import tw.org.raldetec.morsensor_3.PressureActivity_3;
import tw.org.raldetec.morsensor_split_pressure.R;
import tw.org.raldetec.sensordata.DataTransform;
import tw.org.raldetec.util.ScreenUtils;

@RunWith(RobolectricTestRunner.class)
public class BlePathTest {
    /**
     * A colon-separated MAC string, the form getRemoteDevice accepts.
     */
    static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * The gauge asserts below expect 87 % battery and 25.0 ℃ from this device.
     */
    final SensorDevice device = new SensorDevice(1013.25, 25.0, 87, 120);

    @Before
    public void grantBluetooth() {
        // Granted before each test, so scanning and connecting run without a prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Launcher, BLE, a scanned device chosen; its notifications on the gauge; the exit closes the link. */
    @Test
    public void userRunsTheBleWay() {
        MainChoseActivity launcher = Robolectric.buildActivity(MainChoseActivity.class).setup().get();
        launcher.findViewById(R.id.btn_ble).performClick();
        // next returns the intent the button click started, so each screen is built from the
        // intent its predecessor sent.
        BLEListActivity list = Robolectric.buildActivity(BLEListActivity.class, WifiPathTest.next(launcher)).setup().get();
        // Answering the permission request by hand starts the scan.
        list.onRequestPermissionsResult(1, new String[0], new int[0]);
        ScanCallback scan = shadowOf(list.scanner).getScanCallbacks().iterator().next();
        // A result with no scan record and an RSSI of -50 is enough to list the device.
        ScanResult found = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), null, -50, 0);
        scan.onScanResult(1, found);
        // The repeated result must not add a second row.
        scan.onScanResult(1, found);
        ListView devices = list.findViewById(R.id.lv_devices);
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(null, 0, 0);
        // Choosing a row stopped the scan, so no scan callback is left.
        assertTrue(shadowOf(list.scanner).getScanCallbacks().isEmpty());
        Intent link = WifiPathTest.next(list);
        assertEquals(ADDRESS, link.getStringExtra(BLEControlActivity.EXTRA_DEVICE_ADDRESS));

        BLEControlActivity control = Robolectric.buildActivity(BLEControlActivity.class, link).setup().get();
        // Static field set by the connectGatt call in onCreate.
        BluetoothGatt gatt = BLEControlActivity.gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        data.addDescriptor(config);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(data);
        // The service must be added before the connection so that discoverServices finds it.
        shadowGatt.addDiscoverableService(service);
        shadowGatt.notifyConnection(ADDRESS);
        // Runs the work the callbacks posted to the main looper, including the descriptor write
        // chain.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, BLEControlActivity.connectionState);
        // The descriptor's value shows that onServicesDiscovered queued and configured it.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        Activity tab = Robolectric.buildActivity(MainTabActivity.class, WifiPathTest.next(control)).setup().get();

        // Battery and charging arrive before the gauge exists; the asserts below show the gauge
        // still displays them.
        notify(gatt, data, device.batteryPacket());
        notify(gatt, data, device.chargingPacket());
        tab.findViewById(R.id.btn_pressure).performClick();
        ActivityController<PressureActivity_3> gaugeScreen = Robolectric.buildActivity(PressureActivity_3.class, WifiPathTest.next(tab)).setup();
        PressureActivity_3 gauge = gaugeScreen.get();
        notify(gatt, data, device.pressurePacket());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, gauge.findViewById(R.id.Frame_power).getVisibility());
        assertEquals("87 %", ((TextView) gauge.findViewById(R.id.tv_bettery)).getText().toString());
        // The width is the percentage times 0.95 divided by density, cast to int: with density 1,
        // 87 * 0.95 = 82.65 gives 82.
        assertEquals((int) (87 * 0.95 / ScreenUtils.density), gauge.findViewById(R.id.img_bettery).getLayoutParams().width);
        assertEquals(View.VISIBLE, gauge.findViewById(R.id.img_Charging).getVisibility());
        assertEquals("759.93 mmHg", ((TextView) gauge.findViewById(R.id.tv_pressure)).getText().toString());
        assertEquals("25.0 ℃", ((TextView) gauge.findViewById(R.id.tv_temp)).getText().toString());

        // Confirming the exit dialog on the gauge must close the link, finish both screens and
        // return to the launcher.
        WifiPathTest.click(WifiPathTest.pressBack(gauge), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowGatt.isClosed());
        assertEquals(0, BLEControlActivity.connectionState);
        assertTrue(control.isFinishing());
        assertTrue(gauge.isFinishing());
        assertEquals(MainChoseActivity.class.getName(), WifiPathTest.next(gauge).getComponent().getClassName());

        // Once the gauge is destroyed its battery refresh stops
        gaugeScreen.destroy();
        // A new percentage that a still-running refresh would pick up within the two idled
        // seconds.
        DataTransform.powerPercentage = 10;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("87 %", ((TextView) gauge.findViewById(R.id.tv_bettery)).getText().toString());
    }

    /** The charging threshold: -40 for device type 0xC8, 0 for the pressure sensor 0x88. */
    @Test
    public void chargingThresholdFollowsDeviceType() {
        SensorDevice draining = new SensorDevice(1013.25, 25.0, 50, -30);
        // Preset to 0xC8, so the first charging packet is judged by that type's threshold: -30 is
        // above -40, so the device is charging.
        BLEControlActivity.deviceType = (byte) 0xC8;
        BLEControlActivity.onNotification(draining.chargingPacket());
        assertTrue(DataTransform.powerCharging);
        BLEControlActivity.onNotification(draining.pressurePacket());
        // The pressure packet switches deviceType to 0x88.
        assertEquals((byte) 0x88, BLEControlActivity.deviceType);
        BLEControlActivity.onNotification(draining.chargingPacket());
        // The same -30 packet is now below the threshold of 0, so the device is not charging.
        assertFalse(DataTransform.powerCharging);
    }

    /**
     * Sets the value and calls the registered callback as the Bluetooth stack would; the callback
     * then posts the parsing to the main looper.
     */
    static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] packet) {
        characteristic.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }
}
