package tw.org.raldetec.protocol;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import tw.org.raldetec.control_activity.WiFiControlActivity;
import tw.org.raldetec.sensordata.ClientRegistry;
import tw.org.raldetec.sensordata.DataTransform;

/**
 * Accepts the sensor devices on WiFiControlActivity.serverSocket and reads each one's packets on a
 * thread of its own.
 */
public class ServerThread extends Thread {
	private static final String TAG = "ServerThread";

	// Set when the answer to the last request of a client is in
	public static boolean[] waitingReply = new boolean[ClientRegistry.maxClients];
	// Whether the last request of a client is answered at all
	public static boolean[] expectReply = new boolean[ClientRegistry.maxClients];
	public static boolean shutdownRequested = false;
	public static List<Socket> clientSockets = new ArrayList<Socket>();
	public static Thread[] clientThreads = new Thread[ClientRegistry.maxClients];

	@Override
	public void run() {
		ServerSocket server = WiFiControlActivity.serverSocket;
		try {
			while (!isInterrupted()) {
				Socket socket = server.accept();
				int index = 0;
				while (index < ClientRegistry.maxClients && ClientRegistry.registeredFlags[index])
					index++;
				if (index == ClientRegistry.maxClients) {
					Log.e(TAG, "No free client index");
					socket.close();
					continue;
				}
				String address = socket.getInetAddress().getHostAddress();
				ClientRegistry.registeredFlags[index] = true;
				ClientRegistry.registeredClients.add(address);
				ClientRegistry.devices.set(index, address);
				clientSockets.add(socket);
				WiFiControlActivity.outputStreams.add(new BufferedOutputStream(socket.getOutputStream()));
				WiFiControlActivity.connected = true;
				Log.e(TAG, "Client " + index + ":" + address);
				clientThreads[index] = new ClientThread(socket, index);
				clientThreads[index].start();
			}
		} catch (IOException e) {
			Log.e(TAG, "Server:" + e.toString());
		}
		shutdownRequested = true;
	}

	// Asks client index for a report of the sensor, through WiFiControlActivity.handler message 3
	static void request(int index, short sensorID) {
		WiFiControlActivity.handler.obtainMessage(3, index, sensorID).sendToTarget();
	}

	static class ClientThread extends Thread {
		final Socket socket;
		final int index;

		ClientThread(Socket socket, int index) {
			this.socket = socket;
			this.index = index;
		}

		@Override
		public void run() {
			short sensorID = ClientRegistry.getSensorType(ClientRegistry.devices.get(index));
			request(index, (short) 0x2C);
			request(index, (short) 0x14);
			request(index, sensorID);
			try {
				DataInputStream input = new DataInputStream(socket.getInputStream());
				while (!isInterrupted()) {
					byte[] packet = new byte[20];
					input.readFully(packet);
					DataTransform.onDataReceived(packet, index, 20);
					// The sensor's answer is in: ask again a second later
					if (packet[1] == sensorID) {
						waitingReply[index] = true;
						sleep(1000);
						request(index, sensorID);
					}
				}
			} catch (IOException | InterruptedException e) {
				Log.e(TAG, "Client " + index + ":" + e.toString());
			}
		}
	}
}
