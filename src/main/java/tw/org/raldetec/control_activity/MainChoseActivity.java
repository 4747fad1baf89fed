/*
 * Starting screen with two buttons: Wi-Fi opens WIFIListActivity and BLE opens BLEListActivity.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tw.org.raldetec.exit.ExitConfirmActivity;
import tw.org.raldetec.morsensor_split_pressure.R;

/**
 * The start screen: the user chooses the Wi-Fi or the BLE way to the sensor devices.
 */
public class MainChoseActivity extends ExitConfirmActivity {

    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_chose);
        setExitMode(2);
        activity = this;

        // This screen is not finished, so it stays below the list screen it starts; the exit path
        // in the tests lands back here.
        findViewById(R.id.btn_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainChoseActivity.this, WIFIListActivity.class));
            }
        });
        findViewById(R.id.btn_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainChoseActivity.this, BLEListActivity.class));
            }
        });
    }
}
