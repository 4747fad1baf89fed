/*
 * Stand-in for the pressure sensor device, which is hardware and not rebuilt here. It connects to
 * the app's Wi-Fi server and answers each 20-byte command it reads, computing every reply from its
 * readings; it also builds the same packets as the device's BLE notifications.
 *
 * Run alone: java stubs/SensorDevice.java host port pressureHPa temperatureC batteryPercent chargingCurrent
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class SensorDevice {
    final double pressure, temperature;
    final int battery, chargingCurrent;

    public SensorDevice(double pressureHPa, double temperatureC, int batteryPercent, int chargingCurrent) {
        this.pressure = pressureHPa;
        this.temperature = temperatureC;
        this.battery = batteryPercent;
        this.chargingCurrent = chargingCurrent;
    }

    public static void main(String[] args) throws Exception {
        new SensorDevice(Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                Integer.parseInt(args[4]), Integer.parseInt(args[5])).start(args[0], Integer.parseInt(args[1])).join();
    }

    /** Connects to the app's server and answers its commands on a thread until the app closes the link. */
    public Thread start(String host, int port) throws IOException {
        final Socket socket = new Socket(host, port);
        Thread thread = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                byte[] command = new byte[20];
                while (true) {
                    in.readFully(command);
                    byte[] reply = reply(command);
                    if (reply != null) {
                        out.write(Arrays.copyOf(reply, 20));
                        out.flush();
                    }
                }
            } catch (IOException e) {
                System.out.println("SensorDevice: link closed (" + e + ")");
            }
        });
        thread.start();
        return thread;
    }

    /** The answer to one command, or null where the device gives none. */
    public byte[] reply(byte[] command) {
        if (command[0] == (byte) 0xA3 && command[1] == (byte) 0x88) {
            byte[] packet = { (byte) 0xA3, (byte) 0x88, 0x00, 0x0D, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            for (int at = 4; at + 5 <= 19; at += 5)
                record(packet, at);
            return packet;
        }
        if (command[0] == (byte) 0x81 && command[1] == (byte) 0xAA && command[3] == 0x2C)
            return batteryPacket();
        if (command[0] == (byte) 0x81 && command[1] == (byte) 0xAA && command[3] == 0x14)
            return chargingPacket();
        return null;
    }

    public byte[] batteryPacket() {
        return new byte[] { (byte) 0x81, (byte) 0xAA, 0x00, 0x2C, 0x00, 0x00, (byte) battery };
    }

    /** Charging current, 16-bit big-endian signed. */
    public byte[] chargingPacket() {
        return new byte[] { (byte) 0x81, (byte) 0xAA, 0x00, 0x14, 0x00, (byte) (chargingCurrent >> 8), (byte) chargingCurrent };
    }

    /** The BLE pressure notification: two header bytes, then one record. */
    public byte[] pressurePacket() {
        byte[] packet = { (byte) 0xA3, (byte) 0x88, 0, 0, 0, 0, 0 };
        record(packet, 2);
        return packet;
    }

    /** Pressure as hPa x 4096, 24-bit little-endian; temperature as (°C - 42.5) x 480, 16-bit little-endian. */
    void record(byte[] packet, int at) {
        int p = (int) Math.round(pressure * 4096);
        int t = (int) Math.round((temperature - 42.5) * 480);
        packet[at] = (byte) p;
        packet[at + 1] = (byte) (p >> 8);
        packet[at + 2] = (byte) (p >> 16);
        packet[at + 3] = (byte) t;
        packet[at + 4] = (byte) (t >> 8);
    }
}
