/*
 * Collects Wi-Fi devices as name and address pairs in two parallel lists and shows each pair as a
 * row. Start passes both lists to WiFiControlActivity as string array extras.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import tw.org.raldetec.exit.ExitConfirmActivity;
import tw.org.raldetec.morsensor_split_pressure.R;

/**
 * The Wi-Fi devices: the user adds each by name and address, then starts the server.
 */
public class WIFIListActivity extends ExitConfirmActivity {

    public static final String EXTRA_DEVICE_NAMES = "device_names";
    public static final String EXTRA_DEVICE_ADDRESSES = "device_addresses";

    public static Activity activity;

    /**
     * The same index in both lists is one device.
     */
    ArrayList<String> deviceNames = new ArrayList<String>();
    ArrayList<String> deviceAddresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        setExitMode(5);
        activity = this;

        final EditText nameText = (EditText) findViewById(R.id.et_name);
        final EditText addressText = (EditText) findViewById(R.id.et_address);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.lv_devices)).setAdapter(adapter);

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed. If either is empty, nothing is added and the fields
                // keep their text, as WifiPathTest's empty address shows.
                String name = nameText.getText().toString().trim();
                String address = addressText.getText().toString().trim();
                if (name.isEmpty() || address.isEmpty())
                    return;
                deviceNames.add(name);
                deviceAddresses.add(address);
                adapter.add(name + "\n" + address);
                // The fields clear only after a successful add.
                nameText.setText("");
                addressText.setText("");
            }
        });
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start sends whatever has been added, even no device at all, and can be pressed
                // more than once.
                Intent intent = new Intent(WIFIListActivity.this, WiFiControlActivity.class);
                intent.putStringArrayListExtra(EXTRA_DEVICE_NAMES, deviceNames);
                intent.putStringArrayListExtra(EXTRA_DEVICE_ADDRESSES, deviceAddresses);
                startActivity(intent);
            }
        });
    }
}
