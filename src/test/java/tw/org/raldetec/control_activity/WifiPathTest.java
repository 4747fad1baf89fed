/*
 * Robolectric tests of the Wi-Fi path over real loopback sockets. Each test first finds a free
 * port and writes it into ClientRegistry, and afterwards closes any server it opened. The tests
 * cover the full user run, the command packets sent through WiFiControlActivity.handler message 3,
 * the refusal of a client beyond maxClients, the back-key exit dialog, and stopping the server by
 * destroying its screen. Helpers build each screen from the intent its predecessor started and
 * poll the main looper until a condition holds.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.SensorDevice;
import tw.org.raldetec.morsensor_3.PressureActivity_3;
import tw.org.raldetec.morsensor_split_pressure.R;
import tw.org.raldetec.protocol.ServerThread;
import tw.org.raldetec.sensordata.ClientRegistry;

@RunWith(RobolectricTestRunner.class)
public class WifiPathTest {
    int port;

    @Before
    public void pickPort() throws IOException {
        // Binding port 0 lets the system pick a free port; the socket closes at once so the server
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Split into two bytes; the byte cast keeps the low eight bits, so port 54321 (0xD431)
        // gives portHigh 0xD4 and portLow 0x31.
        ClientRegistry.portHigh = (byte) (port >> 8);
        ClientRegistry.portLow = (byte) port;
    }

    @After
    public void stopServer() {
        // Only tests that opened the server have one to close; closing it frees the port and the
        // client registry for the next test.
        if (WiFiControlActivity.serverSocket != null)
            WiFiControlActivity.closeServer();
    }

    /** The README's start: launcher, Wi-Fi, a device added, start, the stand-in's readings on the screens. */
    @Test
    public void userRunsTheWifiWay() throws Exception {
        MainChoseActivity launcher = Robolectric.buildActivity(MainChoseActivity.class).setup().get();
        // The BLE button is checked first, and next consumes its intent, so the Wi-Fi intent is
        // the one that follows.
        launcher.findViewById(R.id.btn_ble).performClick();
        assertEquals(BLEListActivity.class.getName(), next(launcher).getComponent().getClassName());
        launcher.findViewById(R.id.btn_wifi).performClick();

        WIFIListActivity list = Robolectric.buildActivity(WIFIListActivity.class, next(launcher)).setup().get();
        // An empty address is refused, so only the second entry makes a row.
        addDevice(list, "Pressure", "");
        addDevice(list, "Pressure", "localhost");
        assertEquals(1, ((ListView) list.findViewById(R.id.lv_devices)).getAdapter().getCount());
        list.findViewById(R.id.btn_start).performClick();
        Intent start = next(list);
        assertEquals(Arrays.asList("Pressure"), start.getStringArrayListExtra(WIFIListActivity.EXTRA_DEVICE_NAMES));
        assertEquals(Arrays.asList("localhost"), start.getStringArrayListExtra(WIFIListActivity.EXTRA_DEVICE_ADDRESSES));

        Activity tab = startServer(start).get();
        // The device connects to the server on the port chosen in pickPort.
        new SensorDevice(1013.25, 25.0, 87, 120).start("localhost", port);
        TextView data = tab.findViewById(R.id.tv_data);
        // The Temp line is part of the pressure text; waiting for it means the pressure reading
        // has arrived.
        idleUntil(() -> data.getText().toString().contains("Temp"));
        show("MainTabActivity", data.getText());
        // Lines follow the types order of MainTabActivity: battery, charging, then the pressure
        // text.
        assertEquals("Client 0:\n87 %\n充電中\nPressure:\n759.9375\nTemp:\n25.0\n", data.getText().toString());

        tab.findViewById(R.id.btn_pressure).performClick();
        PressureActivity_3 gauge = Robolectric.buildActivity(PressureActivity_3.class, next(tab)).setup().get();
        TextView pressure = gauge.findViewById(R.id.tv_pressure), temp = gauge.findViewById(R.id.tv_temp);
        // The gauge updates on the next pressure reply, which ClientThread asks for a second after
        // the last one.
        idleUntil(() -> pressure.getText().toString().equals("759.93 mmHg"));
        assertEquals("25.0 ℃", temp.getText().toString());
        // The rotation target of the arrow's animation, read by reflection.
        float angle = ReflectionHelpers.<Float>getField(gauge.findViewById(R.id.imgArrow).getAnimation(), "mToDegrees");
        // Worked through: (759.9375 - 200) * 0.4757143 is about 266.37, and minus 166 that gives
        // about 100.37 degrees.
        assertEquals(-166 + (759.9375f - 200) * 0.4757143f, angle, 0.01f);
        show("PressureActivity_3", pressure.getText() + ", " + temp.getText() + ", arrow at " + angle + "°");

        // Clicking both unit buttons switches to KPa and ℉ and turns their backgrounds orange;
        // 25.0 ℃ is 77.0 ℉.
        toggleUnits(gauge, R.drawable.bmp180_orange);
        assertEquals("101.31 KPa", pressure.getText().toString());
        assertEquals("77.0 ℉", temp.getText().toString());
        show("PressureActivity_3", pressure.getText() + ", " + temp.getText());
        // A second toggle switches back to blue and mmHg.
        toggleUnits(gauge, R.drawable.bmp180_blue);
        assertEquals("759.93 mmHg", pressure.getText().toString());
    }

    /** Job 4: message 3 writes the sensor's packet to that client and sets its reply flags. */
    @Test
    public void commandsGoToTheClientAsPackets() throws Exception {
        // Without a start intent, the server gets empty device lists.
        startServer(null);
        // Socket writes stay off the main thread
        assertNotSame(Looper.getMainLooper(), WiFiControlActivity.handler.getLooper());
        try (Socket device = new Socket("localhost", port)) {
            DataInputStream in = new DataInputStream(device.getInputStream());
            // The output stream is added when the server accepts the socket, so the client is
            // registered from here on.
            idleUntil(() -> WiFiControlActivity.outputStreams.size() == 1);
            // The first three packets are ClientThread's opening requests, in order: 0x2C, 0x14,
            // then the sensor 0x88.
            assertCommand(in, 0x81, 0xAA, 0x00, 0x2C);
            assertCommand(in, 0x81, 0xAA, 0x00, 0x14);
            assertCommand(in, 0xA3, 0x88, 0x00, 0x0D);
            // After the sensor request a reply is expected, but none has come yet.
            assertTrue(ServerThread.expectReply[0]);
            assertFalse(ServerThread.waitingReply[0]);

            // Asking for 0xA0 twice gives two different packets: the first request gets one form
            // and the next gets another.
            command(0xA0);
            assertCommand(in, 0xA1, 0xA0, 0x00, 0x00);
            command(0xA0);
            assertCommand(in, 0xA2, 0xA0, 0x05, 0x84);
            command(0xEE);
            assertCommand(in, 0xA3, 0x11, 0x00, 0x0A);
            // 0x55 is answered with 20 zero bytes.
            command(0x55);
            assertCommand(in, 0, 0, 0, 0);
            command(0x2C);
            assertCommand(in, 0x81, 0xAA, 0x00, 0x2C);
            // Asking for 0x2C leaves no reply expected.
            assertFalse(ServerThread.expectReply[0]);

            // The answer to a sensor request is marked, and the sensor is asked again
            command(0x88);
            assertCommand(in, 0xA3, 0x88, 0x00, 0x0D);
            // The reply's byte 1 is 0x88, ClientThread's sensor ID, so it sets waitingReply,
            // sleeps one second and asks again.
            device.getOutputStream().write(new SensorDevice(1000, 20, 50, 0).reply(commandBytes(0xA3, 0x88)));
            idleUntil(() -> ServerThread.waitingReply[0]);
            assertCommand(in, 0xA3, 0x88, 0x00, 0x0D);
        }

        // After a restart the device at index 0 gets the short first form again
        WiFiControlActivity.closeServer();
        assertStopped();
        startServer(null);
        try (Socket device = new Socket("localhost", port)) {
            DataInputStream in = new DataInputStream(device.getInputStream());
            // Skips the three 20-byte opening requests, 60 bytes in all.
            in.readFully(new byte[60]);
            command(0xA0);
            assertCommand(in, 0xA1, 0xA0, 0x00, 0x00);
        }
    }

    @Test
    public void aClientBeyondMaxClientsIsClosed() throws Exception {
        startServer(null);
        // One more socket than maxClients (4), so five connections.
        Socket[] devices = new Socket[ClientRegistry.maxClients + 1];
        for (int i = 0; i < devices.length; i++)
            devices[i] = new Socket("localhost", port);
        // The server closes the fifth socket at once, so reading gives end of stream, -1, and the
        // registry stays at four clients.
        assertEquals(-1, devices[ClientRegistry.maxClients].getInputStream().read());
        assertEquals(ClientRegistry.maxClients, ClientRegistry.registeredClients.size());
        for (Socket device : devices)
            device.close();
    }

    /** Job 9: the back key asks; cancel keeps all, confirm stops the server and returns to the launcher. */
    @Test
    public void backKeyAsksThenConfirmStopsTheServer() throws Exception {
        Activity tab = startServer(null).get();
        new SensorDevice(1000, 20, 50, -10).start("localhost", port);
        // Waits until the server has given the device index 0.
        idleUntil(() -> ClientRegistry.registeredFlags[0]);

        // The back key shows the exit dialog instead of leaving.
        AlertDialog dialog = pressBack(tab);
        assertEquals("確定要離開？", shadowOf(dialog).getMessage().toString());
        // Cancel leaves the screen, the server socket and the registered client in place.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(tab.isFinishing());
        assertFalse(WiFiControlActivity.serverSocket.isClosed());
        assertEquals(1, ClientRegistry.registeredClients.size());

        // Confirming stops the server and starts the launcher.
        click(pressBack(tab), DialogInterface.BUTTON_POSITIVE);
        assertStopped();
        assertTrue(tab.isFinishing());
        assertEquals(MainChoseActivity.class.getName(), next(tab).getComponent().getClassName());
    }

    /** Job 10 */
    @Test
    public void destroyingTheServerScreenStopsTheServer() throws Exception {
        ActivityController<WiFiControlActivity> server = Robolectric.buildActivity(WiFiControlActivity.class, serverIntent()).setup();
        new SensorDevice(1000, 20, 50, -10).start("localhost", port);
        idleUntil(() -> ClientRegistry.registeredFlags[0]);
        // Destroying the server screen alone, with no dialog, must stop the server.
        server.destroy();
        assertStopped();
    }

    /**
     * Prints a screen's text on one line, with each newline shown as " | ".
     */
    static void show(String screen, CharSequence text) {
        System.out.println("[" + screen + "] " + text.toString().replace("\n", " | "));
    }

    /**
     * A start intent with both device lists present but empty.
     */
    Intent serverIntent() {
        return new Intent().putStringArrayListExtra(WIFIListActivity.EXTRA_DEVICE_NAMES, new ArrayList<String>())
                .putStringArrayListExtra(WIFIListActivity.EXTRA_DEVICE_ADDRESSES, new ArrayList<String>());
    }

    /** Opens WiFiControlActivity, hands BLEControlActivity's result back and opens MainTabActivity (job 3). */
    ActivityController<MainTabActivity> startServer(Intent start) throws Exception {
        // WiFiControlActivity first opens BLEControlActivity for a result. With no address, that
        // screen finishes at once with RESULT_OK, and passing the result back makes the server
        // open MainTabActivity.
        WiFiControlActivity server = Robolectric.buildActivity(WiFiControlActivity.class,
                start == null ? serverIntent() : start).setup().get();
        ShadowActivity.IntentForResult forResult = shadowOf(server).getNextStartedActivityForResult();
        BLEControlActivity ble = Robolectric.buildActivity(BLEControlActivity.class, forResult.intent).setup().get();
        assertTrue(ble.isFinishing());
        shadowOf(server).receiveResult(forResult.intent, shadowOf(ble).getResultCode(), null);
        Intent tab = next(server);
        assertEquals(MainTabActivity.class.getName(), tab.getComponent().getClassName());
        // The server listens on the port chosen in pickPort.
        assertEquals(port, WiFiControlActivity.serverSocket.getLocalPort());
        return Robolectric.buildActivity(MainTabActivity.class, tab).setup();
    }

    void assertStopped() throws Exception {
        // Checks that every accepted socket is closed, the registry is emptied and index 0 is
        // free.
        for (Socket socket : ServerThread.clientSockets)
            assertTrue(socket.isClosed());
        assertTrue(ClientRegistry.registeredClients.isEmpty());
        assertFalse(ClientRegistry.registeredFlags[0]);
        // The port is free once the server thread has left accept()
        idleUntil(() -> {
            try (ServerSocket again = new ServerSocket(port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /**
     * Returns the dialog the back key opened, read from the shadow as the latest dialog.
     */
    static AlertDialog pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call takes the next started intent, so calls must follow the start order.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void addDevice(Activity list, String name, String address) {
        ((EditText) list.findViewById(R.id.et_name)).setText(name);
        ((EditText) list.findViewById(R.id.et_address)).setText(address);
        list.findViewById(R.id.btn_add).performClick();
    }

    static void toggleUnits(Activity gauge, int color) {
        for (int id : new int[] { R.id.imgBt_pressure, R.id.imgBt_temperature }) {
            gauge.findViewById(id).performClick();
            assertEquals(color, shadowOf(gauge.findViewById(id).getBackground()).getCreatedFromResId());
        }
    }

    static void command(int sensor) {
        // Message 3 carries client 0 as arg1 and the sensor as a signed byte in arg2, as
        // ServerThread.request sends it: 0x88 goes as -120.
        WiFiControlActivity.handler.obtainMessage(3, 0, (byte) sensor).sendToTarget();
    }

    static byte[] commandBytes(int... head) {
        // The head bytes come first, and the rest of the 20-byte packet is zero.
        byte[] bytes = new byte[20];
        for (int i = 0; i < head.length; i++)
            bytes[i] = (byte) head[i];
        return bytes;
    }

    static void assertCommand(DataInputStream in, int... head) throws Exception {
        byte[] packet = new byte[20];
        // Waiting for a full packet while idling the main looper keeps readFully from blocking the
        // test thread before the data is there.
        idleUntil(() -> {
            try {
                return in.available() >= 20;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        in.readFully(packet);
        assertArrayEquals(commandBytes(head), packet);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A ten-second limit. The loop idles the main looper and sleeps 10 ms between checks so
        // the server threads can run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
