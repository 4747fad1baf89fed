/*
 * Keeps a static table of display lines per client and reading type and renders the registered
 * clients into tv_data. updateDisplay fills the table from any thread by posting to the main
 * looper. Because the table and handler are static, lines that arrive before this screen exists
 * are kept, and onCreate shows them.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import tw.org.raldetec.exit.ExitConfirmActivity;
import tw.org.raldetec.morsensor_3.PressureActivity_3;
import tw.org.raldetec.morsensor_split_pressure.R;
import tw.org.raldetec.sensordata.ClientRegistry;

/**
 * Shows the latest battery, charging and pressure readings of each client, and opens the gauge.
 */
public class MainTabActivity extends ExitConfirmActivity {

    public static Activity activity;
    static TextView dataText;

    // The reading types shown for each client: battery, charging, pressure
    static final short[] types = { 44, 20, -120 };
    /**
     * Row per client index, column per entry of types. As shorts, 44 is 0x2C and 20 is 0x14, and
     * -120 is 0x88 read as a signed byte; these are the values updateDisplay matches.
     */
    static String[][] texts = new String[ClientRegistry.maxClients][types.length];
    static Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        setExitMode(3);
        activity = this;

        dataText = (TextView) findViewById(R.id.tv_data);
        showTexts();
        findViewById(R.id.btn_pressure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainTabActivity.this, PressureActivity_3.class));
            }
        });
    }

    public static void exit() {
        if (activity != null)
            activity.finish();
    }

    // Called from the client threads
    public static void updateDisplay(final short type, final int clientId, final String text, float[] values) {
        // Posting to the main looper keeps every table change and TextView update on one thread,
        // in arrival order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An unknown type changes nothing but still redraws; clientId must be below
                // maxClients.
                for (int i = 0; i < types.length; i++)
                    if (types[i] == type)
                        texts[clientId][i] = text;
                showTexts();
                // A pressure line also refreshes the gauge when it is open.
                if (type == -120 && PressureActivity_3.activity != null)
                    PressureActivity_3.showValues();
            }
        });
    }

    static void showTexts() {
        // Null until onCreate; the table still fills and is shown when the screen starts.
        if (dataText == null)
            return;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ClientRegistry.maxClients; i++) {
            // Unregistered indexes are skipped. WifiPathTest expects "Client 0:" and then one line
            // per non-null text, each ended by a newline.
            if (!ClientRegistry.registeredFlags[i])
                continue;
            builder.append("Client ").append(i).append(":\n");
            for (String text : texts[i])
                if (text != null)
                    builder.append(text).append("\n");
        }
        dataText.setText(builder.toString());
    }
}
