package tw.org.raldetec.sensordata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Wi-Fi clients: the server port, which client indexes are taken and the device of each.
 */
public class ClientRegistry {

	public static final int maxClients = 4;

	// Server port as two bytes, 0x1F90 = 8080 by default
	public static byte portHigh = 0x1F;
	public static byte portLow = (byte) 0x90;

	public static boolean[] registeredFlags = new boolean[maxClients];
	// Address of each registered client, in index order
	public static List<String> registeredClients = new ArrayList<String>();
	// Device entry of each client index
	public static List<String> devices = Arrays.asList(new String[maxClients]);

	// This app reads the pressure sensor 0x88 of every device
	public static short getSensorType(String device) {
		return (byte) 0x88;
	}

	// Bytes one record of the sensor takes in a packet
	public static short getRecordLength(short sensorType) {
		switch (sensorType) {
		case -120: // 0x88: 3 bytes pressure, 2 bytes temperature
			return 5;
		default: // the whole payload of a 20-byte packet
			return 16;
		}
	}

	public static String formatSensorId(short sensorID) {
		return String.format("%02X", sensorID & 0xFF);
	}
}
