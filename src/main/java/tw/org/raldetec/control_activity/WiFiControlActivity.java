/*
 * Opens a TCP server socket for sensor clients and sends them binary command packets. onCreate
 * reads device names and addresses from the launching intent and builds the port from two bytes in
 * ClientRegistry. It then starts listening through toggleListening, which starts ServerThread and
 * opens BLEControlActivity, and starts a background HandlerThread. Other code posts message 3 to
 * the static handler, which calls sendWifiCommand on that thread; the call writes a 20-byte packet
 * to that client's stream in outputStreams and sets ServerThread's reply flags for the client.
 * closeServer tears down sockets, threads, the static registries and the per-client first-send
 * flags, so a later session starts fresh.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.org.raldetec.exit.ExitConfirmActivity;
import tw.org.raldetec.morsensor_split_pressure.R;
import tw.org.raldetec.protocol.ServerThread;
import tw.org.raldetec.sensordata.ClientRegistry;
import tw.org.raldetec.sensordata.DataTransform;

public class WiFiControlActivity extends ExitConfirmActivity {
    private static final String TAG = "WiFiControlActivity";

    //set DEBUG tag
    private static final boolean D = true;

    static boolean[] pendingFlags = new boolean[ClientRegistry.maxClients];
    /**
     * Filled from the launching intent in onCreate and emptied by closeServer, like deviceNames
     * below.
     */
    public static ArrayList<String> deviceAddresses;
    public static boolean connected = false;
    /**
     * Static so other classes can post commands to it; it is only assigned once onCreate has run.
     */
    public static Handler handler;
    // Runs the handler, so commands are written to the sockets off the main thread
    HandlerThread commandThread;
    static ArrayList<String>deviceNames;

    // Whether the server is listening or not
    static boolean listening = false;
    // Default port
    static int port = 8080;
    /**
     * Started by toggleListening; closeServer interrupts it and sets it back to null, and a
     * non-null value is one of closeServer's guard conditions.
     */
    static ServerThread serverThread;
    /**
     * Opened in toggleListening with the port built in onCreate; closeServer closes it and sets it
     * to null.
     */
    public static ServerSocket serverSocket = null;
    // Output streams of the connected clients, indexed like the clients
    public final static List<BufferedOutputStream> outputStreams = new ArrayList<>();



    //---------------------------------------- Activity Lifecycle Method --------------------------

    private Context context;
    /**
     * Holds the most recently created instance for static callers.
     */
    public static Activity activity;

    ImageView bgImage, logoImage, connectionImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_control);
        setExitMode(4);
        if(D) Log.e(TAG, "--- ON CREATE ---");

        context = this;
        activity = this;

        bgImage = (ImageView) findViewById(R.id.img_bg);

        logoImage = (ImageView) findViewById(R.id.imgLogo);
        connectionImage = (ImageView) findViewById(R.id.imgConnection);

        DataTransform.setImageFromResource(context, logoImage, R.drawable.scan_main);
        DataTransform.setImageFromResource(context, connectionImage, R.drawable.connection);

        Bundle bundle = this.getIntent().getExtras();
        deviceNames = bundle.getStringArrayList(WIFIListActivity.EXTRA_DEVICE_NAMES);
        deviceAddresses = bundle.getStringArrayList(WIFIListActivity.EXTRA_DEVICE_ADDRESSES);
        // Big-endian port from two registry values; masking each with 0xFF keeps a negative byte
        // from sign-extending into the high bits, so portHigh 0x1F and portLow 0x90 give 0x1F90 =
        // 8080.
        port = ((ClientRegistry.portHigh & 0xFF) << 8) | (ClientRegistry.portLow & 0xFF);
        Log.e(TAG,"Control recevice from List\n" + "Device_name:"+
                deviceNames + "　Device Address:" + deviceAddresses);


        // Runs after the port is set; when the socket opens it also launches BLEControlActivity.
        toggleListening();

        /**
         * Command Handler
         */
        commandThread = new HandlerThread(TAG);
        // A dedicated looper thread for command writes; onDestroy stops it with quitSafely.
        commandThread.start();
        handler = new Handler(commandThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // arg1 is the client index into outputStreams and arg2 the sensor ID. The cast
                    // to short keeps the low 16 bits, so arg2 must already be the sign-extended
                    // byte to match the byte-typed case labels: -128 selects sensor 0x80, but 128
                    // does not. Other what values are ignored.
                    case 3: // send a command to a client
                        sendWifiCommand(msg.arg1, 0, (short)msg.arg2);
                        break;
                }
            }
        };
    }

    /**
     * Per-client flags. The first command for sensor 0xA0 or 0xC8 on a client uses the short A1
     * form and every later one uses the A2 form, until closeServer clears them.
     */
    static public boolean[] firstA0Sent = new boolean[ClientRegistry.maxClients];
    static public boolean[] firstC8Sent = new boolean[ClientRegistry.maxClients];

    /**
     * Builds a command packet for one client and sensor, writes and flushes it, then updates
     * ServerThread's reply flags. checkedID must index an entry of outputStreams; otherwise get
     * throws, and that exception, like any write failure, is only logged and leaves the reply
     * flags unchanged.
     */
    public static void sendWifiCommand(int checkedID, int subCommand, short sensorID){
        try {
            // Fixed 20-byte packet; bytes not set below stay zero, so a 5-byte header is padded
            // with 15 zeros.
            byte[] command = new byte[20];
            // Only used for the log line, where it mirrors the header bytes in hex.
            String strCommand = "";

            String sensorIdText = ClientRegistry.formatSensorId(sensorID);

            // subCommand 0 builds the command A packet for the sensor; the other sub commands only set the log text
            switch (subCommand) {
                case 0:	 // Command A
                    // The labels are byte casts, so IDs from 0x80 up compare as negative values;
                    // for example (byte)0xA0 is -96.
                    switch (sensorID) {
                        case (byte)0x80:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0x80; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0C; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A380000C";
                            break;
                        case (byte)0x84:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0x84; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0A; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A384000A";
                            break;
                        case (byte)0x86:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0x86; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0A; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A386000A";
                            break;
                        case (byte)0x88:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0x88; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0D; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A388000D";
                            break;
                        case (byte)0xA0:
                            // The first A0 request to this client gets the 3-byte A1 header and
                            // sets the flag; the else branch covers all later requests.
                            if(!firstA0Sent[checkedID])
                            {
                                command[0] = (byte)0xA1; // command A normal
                                command[1] = (byte)0xA0; // Sensor ID
                                command[2] = 0x00;  // SN
                                firstA0Sent[checkedID]=true;
                                strCommand = "A1A0";
                            }
                            else
                            {
                                command[0] = (byte)0xA2; // command A normal
                                command[1] = (byte)0xA0; // Sensor ID
                                command[2] = 0x05; // SN
                                command[3] = (byte)0x84; // LENGTH
                                command[4] = 0x00;
                                strCommand = "A2A00584";
                            }
                            break;
                        case (byte)0xA2:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0xA2; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0A; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A3A2000A";
                            break;
                        case (byte)0xA4:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0xA4; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0A; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A3A4000A";
                            break;
                        case (byte)0xA8:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0xA8; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0A; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A3A8000A";
                            break;
                        case (byte)0xC0:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0xC0; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0A; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A3C0000A";
                            break;
                        case (byte)0xC4:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0xC4; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0A; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A3C4000A";
                            break;
                        case (byte)0xC6:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0xC6; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0A; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A3C6000A";
                            break;
                        case (byte)0xC8:
                            // Same first-then-repeat scheme as sensor 0xA0, tracked in
                            // firstC8Sent.
                            if(!firstC8Sent[checkedID])
                            {
                                command[0] = (byte)0xA1; // command A normal
                                command[1] = (byte)0xC8; // Sensor ID
                                command[2] = 0x00;  // SN
                                firstC8Sent[checkedID]=true;
                                strCommand = "A1C8";
                            }
                            else
                            {
                                command[0] = (byte)0xA2; // command A normal
                                command[1] = (byte)0xC8; // Sensor ID
                                command[2] = 0x05; // SN
                                command[3] = (byte)0x84; // LENGTH
                                command[4] = 0x00;
                                strCommand = "A2C80584";
                            }
                            break;
                        case (byte)0xD0:
                            command[0] = (byte)0xA3;
                            command[1] = (byte)0xD0; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x1A; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A3D0001A";
                            break;
                        case (byte)0xEE: // sent with sensor ID 0x11
                            command[0] = (byte)0xA3;
                            command[1] = 0x11; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x0A; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A311000A";
                            break;
                        // Sensors 0x14 and 0x2C use an 81 AA header and carry the sensor value
                        // itself in byte 3.
                        case 0x14:
                            command[0] = (byte)0x81;
                            command[1] = (byte)0xAA;
                            command[2] = 0x00;
                            command[3] = 0x14;
                            command[4] = 0x00;
                            strCommand = "81AA0014";
                            break;
                        case 0x2C:
                            command[0] = (byte)0x81;
                            command[1] = (byte)0xAA;
                            command[2] = 0x00;
                            command[3] = 0x2C;
                            command[4] = 0x00;
                            strCommand = "81AA002C";
                            break;
                        case 0x52:
                            command[0] = (byte)0xA3;
                            command[1] = 0x52; // Sensor ID
                            command[2] = 0x00; // SN
                            command[3] = 0x10; // LENGTH
                            command[4] = 0x00;
                            strCommand = "A3520010";
                            break;
                        default:
                            if (D)
                                Log.d(TAG, "sendWIFICommand - Did not find the sensor.");
                            break;
                    }
                    break;
                case 200:
                    strCommand = "22" + sensorIdText;
                    break;
                case 110:
                    strCommand = "12AA0014";
                    break;
                case 109:
                    strCommand = "12AA002C";
                    break;
                case -95:
                    strCommand = "A2" + sensorIdText + "0008";
                    break;
                case -94:
                    strCommand = "A1" + sensorIdText + "0008";
                    break;
                case -93:
                    strCommand = "A3" + sensorIdText + "0008";
                    break;
                default:
                    // nothing
                    break;

            }


            // Writes the whole 20-byte buffer. The flush pushes it out of the
            // BufferedOutputStream, which would otherwise hold small writes until its buffer
            // fills.
            outputStreams.get(checkedID).write(command);
            outputStreams.get(checkedID).flush();

            // Runs only after a successful write. expectReply depends on sensorID alone, not on
            // subCommand: it is false for 0x2C, 0x14, 0x80 and 0xC0 and true for every other ID.
            ServerThread.waitingReply[checkedID] = false;
            if (sensorID == 0x2C || sensorID == 0x14 || sensorID == (byte)0x80 || sensorID == (byte)0xC0) {
                ServerThread.expectReply[checkedID] = false;
            } else {
                ServerThread.expectReply[checkedID] = true;
            }

            Log.i("WiFiControlActivity","SendCommand:" + strCommand + " index:" +checkedID + " tempSensorID:"+ sensorID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("WiFiControlActivity", "sendWIFICommand:" + e.toString());
        }


    }


    /**
     * Opens the server when not listening and closes it otherwise. A backlog of -1 makes
     * ServerSocket use its default queue length. listening is set only after the socket opens and
     * the thread starts, so if the port cannot be bound, the IOException is logged, listening
     * stays false and BLEControlActivity is not opened.
     */
    private void toggleListening() {
        if (!listening) {
            try {
                serverSocket = new ServerSocket(port,-1);
                serverThread = new ServerThread();
                serverThread.start();
                listening = true;
                Log.e(TAG, "ServerListen Port:" + port);
                Intent intent = new Intent();
                intent.setClass(this, BLEControlActivity.class);
                // Request code 1 is the one onActivityResult checks before moving on to
                // MainTabActivity.
                startActivityForResult(intent, 1);



            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG,"Server Listen:"+e.toString());
            }
        }
        else{
            closeServer();

        }
        Log.d(TAG, "btn_Listen Finish");
    }


    @Override
    public  void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult");
        switch (requestCode) {
            case 1:

                    Log.e(TAG, "REQUEST_SET_DEVICE");
                    Intent intent = new Intent(this, MainTabActivity.class);


                    startActivity(intent);

                break;

            default:
                break;
        }
    }




    /**
     * Static so other classes can stop the server. It runs when listening,
     * ServerThread.shutdownRequested or a live serverThread is set, and it clears all three, so a
     * second call after a full run does nothing. An exception at any step skips the steps after it
     * and is only logged.
     */
    public static void closeServer() {

        try {
            if (listening || ServerThread.shutdownRequested || serverThread != null) {
                listening = false;
                ServerThread.shutdownRequested = false;
                // A thread blocked in a plain socket read is not woken by interrupt, but closing
                // the socket makes that read throw, so the sockets are closed before the threads
                // are interrupted.
                for (int i = 0; i < ServerThread.clientSockets.size(); i++) {
                    if (ServerThread.clientSockets.get(i) != null) {
                        ServerThread.clientSockets.get(i).close();
                    }
                }
                // Slots are set to null so no finished thread stays referenced in the array.
                for (int i = 0; i < ServerThread.clientThreads.length; i++) {
                    if (ServerThread.clientThreads[i] != null) {
                        ServerThread.clientThreads[i].interrupt();
                        ServerThread.clientThreads[i] = null;
                    }
                }
                serverThread.interrupt();
                serverThread = null;
                // Closing the server socket makes any accept call blocked on it throw a
                // SocketException.
                serverSocket.close();
                serverSocket = null;
                deviceNames.clear();
                deviceAddresses.clear();
                // Emptying the shared lists and the registry lets the next session fill them from
                // index 0 again.
                outputStreams.clear();
                ClientRegistry.registeredClients.clear();
                Arrays.fill(ClientRegistry.registeredFlags, false);
                // Reset so each client again receives the A1 form first after a restart.
                Arrays.fill(firstA0Sent, false);
                Arrays.fill(firstC8Sent, false);
                Log.e(TAG, "Close Server.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Close Server:" + e.toString());
        }

    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(D) Log.e(TAG, "--- ON DESTROY ---");
        // Releases the port and the client sockets when the activity goes away. quitSafely then
        // lets messages already due finish before the command looper stops.
        closeServer();
        commandThread.quitSafely();

        setContentView(R.layout.activity_null);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "--- ON RESUME ---");
    }




}
