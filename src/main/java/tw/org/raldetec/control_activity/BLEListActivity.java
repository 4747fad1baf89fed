/*
 * Scans for BLE devices and lists each one once, as name and address; a tap stops the scan and
 * opens BLEControlActivity with that address. The scan starts only in onRequestPermissionsResult,
 * so it waits for the permission request made in onCreate.
 */
package tw.org.raldetec.control_activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import tw.org.raldetec.exit.ExitConfirmActivity;
import tw.org.raldetec.morsensor_split_pressure.R;

/**
 * Lists the BLE devices the scan finds; choosing one opens BLEControlActivity with its address.
 */
public class BLEListActivity extends ExitConfirmActivity {

    public static Activity activity;

    BluetoothLeScanner scanner;
    ArrayAdapter<String> adapter;
    /**
     * Parallel to the adapter rows: row position n holds the address at index n, since both lists
     * grow together.
     */
    final ArrayList<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_list);
        setExitMode(1);
        activity = this;

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.lv_devices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stopped before leaving, so results stop arriving while this screen is in the
                // background.
                scanner.stopScan(scanCallback);
                Intent intent = new Intent(BLEListActivity.this, BLEControlActivity.class);
                intent.putExtra(BLEControlActivity.EXTRA_DEVICE_ADDRESS, addresses.get(position));
                startActivity(intent);
            }
        });

        scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        // The scan starts once the user has answered
        requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts whatever the request code or grant results are; BlePathTest calls it with empty
        // arrays.
        scanner.startScan(scanCallback);
    }

    final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Scans report the same device many times. A known address adds no row, so
            // BlePathTest's two identical results give one row.
            if (addresses.contains(device.getAddress()))
                return;
            addresses.add(device.getAddress());
            // Through string concatenation, a device with no name shows as "null".
            adapter.add(device.getName() + "\n" + device.getAddress());
        }
    };
}
