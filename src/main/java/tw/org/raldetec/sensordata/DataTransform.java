/*
 * Decodes byte packets from sensor clients into float readings and status text and pushes them to
 * display screens. onDataReceived dispatches on header bytes: percentage and status frames write
 * slot 0 of the client's row, while other accepted frames are walked record by record through
 * parseRecord, which decodes pressure and temperature for type -120 and calls
 * MainTabActivity.updateDisplay with text from buildDisplayText. values keeps one nine-float row
 * per client, and getValues and updatePressureValues share row 0. Helpers combine byte pairs,
 * convert hex strings, build 20-slot packets carrying a UTF-8 path over up to two packets, and
 * load raw image resources into views.
 */
package tw.org.raldetec.sensordata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.control_activity.MainTabActivity;
import tw.org.raldetec.morsensor_3.PressureActivity_3;

public class DataTransform {

	/**
	 * Indexed first by client number, up to ClientRegistry.maxClients, then by reading; each
	 * packet overwrites the row.
	 */
	static float values[][] = new float[ClientRegistry.maxClients][9];
	static short[] packetBuffer = new short[20];

	public static boolean powerCharging = false;
	public static short powerPercentage = 0;

	static List<Bitmap> bitmapCache = new ArrayList<Bitmap>();
	public static boolean bgReady = false;

	private static short headerSize = 4;
	public static int receivedCount = 0;
	
	/**
	 * Record length per client, refreshed on every packet from the client's sensor type; it sets
	 * the stride of the record walk.
	 */
	static short[] packetStep = new short[ClientRegistry.maxClients];
	static boolean initialized = false;
	public static boolean[] wideRangeFlags = new boolean[ClientRegistry.maxClients];
	public static boolean[] narrowRangeFlags = new boolean[ClientRegistry.maxClients];
	public static boolean[] extraRangeFlags = new boolean[ClientRegistry.maxClients];
	public static int[] sampleCounts = new int[ClientRegistry.maxClients];
	public static float[] sampleValues = new float[ClientRegistry.maxClients];

	// 將所有byte轉換為正數 0xFF=255
	public static int unsignedWord(byte highByte, byte lowByte) {
		// Masking stops either byte from sign-extending: 0x12 and 0xFF give 0x12FF = 4863, and
		// 0xFF, 0xFF give 65535.
		return (highByte & 0xFF) << 8 | (lowByte & 0xFF);
	}
	
	private static String buildDisplayText(short type, float[] sensorValues, int clientId, byte[] data) {
		String str = "未充電";
		switch (type) {
		case 44:
			str = ((int) sensorValues[0]) + " %";
			return str;
		case -18:
			str = "Pressure: " + sensorValues[0];
			return str;
		// The charging threshold depends on the client's range flag: -320 for wide or extra, -40
		// for narrow, otherwise 0. Readings at or above it show as charging.
		case 20:
			if (wideRangeFlags[clientId]) {
				if (sensorValues[0] >= -320.0F)
					str = "充電中";
				else
					str = "未充電";
			} else if (extraRangeFlags[clientId]) {
				if (sensorValues[0] >= -320.0F)
					str = "充電中";
				else
					str = "未充電";
			} else if (narrowRangeFlags[clientId]) {
				if (sensorValues[0] >= -40.0F)
					str = "充電中";
				else
					str = "未充電";
			} else if (sensorValues[0] >= 0.0F)
				str = "充電中";
			else
				str = "未充電";
			return str;
		case -120:
			// Cuts temperature to two decimals: 42.567 becomes 4256, then 42.56.
			int i = (int) (sensorValues[1] * 100.0F);
			str = "Pressure:\n" + sensorValues[0] + "\nTemp:\n" + i / 100.0F;
			return str;
		default:
			return str;
		}
		
	}
	
	public static void setBackgroundImage(Context context, FrameLayout layout, int resId) {
		bgReady = false;
		InputStream stream = context.getResources().openRawResource(resId);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// Decodes at full size because inJustDecodeBounds is false; the stream is closed
		// afterwards, and a failed close is only printed.
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		layout.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}

	public static void setImageFromResource(Context context,
			ImageView imageView, int resId) {
		InputStream stream = context.getResources().openRawResource(resId);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// RGB_565 stores two bytes per pixel instead of four.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		imageView.setImageBitmap(bitmap);
	}

	// 將byte,轉換為有號數值(正或負)
	public static short signedWord(byte highByte, byte lowByte) {
		// Same combination as unsignedWord, but the cast to short makes a set high bit negative:
		// 0xFF and 0xFE give -2.
		return (short) ((highByte & 0xFF) << 8 | lowByte & 0xFF);
	}
	
	private static void parseRecord(String hex,
			byte[] data, int index, int type, int clientId) {
		switch (type) {
			case -120:  // 0x88
				// Pressure is a 24-bit little-endian value at index to index+2, divided by 4096
				// and scaled by 0.75; bytes 00 10 00 give 4096, so 0.75.
				values[clientId][0] = ((data[(index + 2)] & 0xFF) << 16
						| (data[(index + 1)] & 0xFF) << 8 | data[index] & 0xFF) / 4096.0F * 0.75F;
				// Temperature is a signed little-endian word at index+3 and index+4, divided by
				// 480 and raised by 42.5; a raw 0 reads 42.5 and 480 reads 43.5.
				values[clientId][1] = (signedWord(data[(index + 4)],
						data[(index + 3)]) / 480.0F + 42.5F);
				MainTabActivity.updateDisplay((short) -120, clientId, 
						buildDisplayText((short) -120, values[clientId], clientId, data),
						values[clientId]);
				break;
			default:
				break;
		}
	}

	public static void onDataReceived(byte[] value, int clientId, int packetByte) {
		Log.i("DataTransform", "mClient:" + clientId + " values[0]:"
				+ value[0] + " values[1]:" + value[1]);
		receivedCount++;
		// ClientRegistry.devices must hold an entry for clientId; the record length looked up here
		// is the stride used below.
		packetStep[clientId] = ClientRegistry.getRecordLength(ClientRegistry.getSensorType(ClientRegistry.devices.get(clientId)));
		
		// Bytes 0, 1 and 3 are matched as a header, and byte 3 chooses between the 44 and 20
		// frames.
		if ((value[0] == -127) && (value[1] == -86) && (value[3] == 44)) {
			values[clientId][0] = value[6];
			MainTabActivity.updateDisplay((short) 44, clientId, 
					buildDisplayText((short) 44, values[clientId], clientId, value),
					values[clientId]);
		}
		else if ((value[0] == -127) && (value[1] == -86) && (value[3] == 20)) {
			values[clientId][0] = (short) unsignedWord(value[5], value[6]);
			MainTabActivity.updateDisplay((short) 20, clientId, 
					buildDisplayText((short) 20, values[clientId], clientId, value),
					values[clientId]);
		}
		else {
			// Any other first byte drops the packet.
			if ((value[0] != -93) && (value[0] != -94))
				return;
			// value[1] is passed on as the record type, and parseRecord acts only on -120.
			if (value[1] == -96) {
				StringBuilder hexBuilder = new StringBuilder(value.length);
				int i = 0;
				while (true) {
					if (i >= value.length) {
						int index = headerSize;
						// Records start after the 4-byte header and continue while the index stays
						// below packetByte minus 4: with packetByte 20 and stride 5, records are
						// parsed at 4, 9 and 14.
						while (index < packetByte - headerSize) {
							parseRecord(hexBuilder.toString(), value, index, value[1], clientId);
							index += packetStep[clientId];
						}
						break;
					}
					// Two uppercase hex digits per byte; the whole string is built before the
					// first record is parsed.
					hexBuilder.append(String.format("%02X", value[i]));
					++i;
				}
			} else {
				int index = headerSize;
				while (index < packetByte - headerSize) {
					parseRecord("", value, index, value[1], clientId);
					index += packetStep[clientId];
				}
			}
		}
	}
	
	public static void updatePowerChargingStatus(byte[] data,
			String source) {
		
		Log.e("DataTransform", "PowerChargingStatus:"
				+ powerCharging + " Voltage:"
				+ (short) (data[5] << 8 | data[6] & 0xFF));
		
		if(BLEControlActivity.deviceType == -94){
			Log.e("DataTransform", "Power Current:"
					+ (data[5] << 8 | data[6] & 0xFF));
			// The two bytes are combined big-endian and cast to short, and the signed result is
			// compared against a threshold chosen by deviceType.
			if((short) (data[5] << 8 | data[6] & 0xFF) >= -320)
				powerCharging = true;
		    else
		    	powerCharging = false;
			
		}else if(BLEControlActivity.deviceType == -122){
			if((short) (data[5] << 8 | data[6] & 0xFF) >= -320)
				powerCharging = true;
		    else
		    	powerCharging = false;
		}else if (BLEControlActivity.deviceType == -56){
			if((short) (data[5] << 8 | data[6] & 0xFF) >= -40)
				powerCharging = true;
		    else
		    	powerCharging = false;			
		}else {
			if((short) (data[5] << 8 | data[6] & 0xFF) >= 0)
				powerCharging = true;
		    else
		    	powerCharging = false;
		}
	}
	
	// 將十六進位String 轉換為byte
	public static byte[] hexToBytes(String hex) {
		char[] chars = hex.toCharArray();
		// An odd trailing character is dropped, so "7F8" yields one byte.
		int length = chars.length / 2;
		byte[] result = new byte[length];
		for (int j = 0; j < length; ++j) {
		
			int value = Character.digit(chars[2 * j], 16) << 4
					| Character.digit(chars[2 * j + 1], 16);
			// Maps 128 to 255 onto -128 to -1, so "80" gives -128.
			if (value > 127)
				value -= 256;
			result[j] = (byte) value;
		}
		return result;
	}

	public static float[] getValues() {
		// Returns client 0's row itself, so callers see later writes to it.
		return values[0];
	}
	
	public static short[] buildPacket(int packetCount, String filepath, byte command) {
		short[] packet = new short[20];
		byte[] bytes = filepath.getBytes(Charset.forName("UTF-8"));
		// Slot 0 holds the command and slot 1 the packet number. Names up to 18 bytes fit in one
		// packet; a 25-byte name puts 18 bytes in packet 1 and 7 in packet 2.
		if ((packetCount == 1) && (bytes.length <= 18)) {
			packet[0] = command;
			packet[1] = 1;
			for (int i = 0; i < bytes.length; ++i) {
				packet[i + 2] = bytes[i];
			}
		} else if (packetCount == 1) {
			packet[0] = command;
			packet[1] = 1;
			for (int i = 0; i < 18; ++i) {
				packet[i + 2] = bytes[i];
			}
		} else if (packetCount == 2) {
			packet[0] = command;
			packet[1] = 2;
			// A name shorter than 18 bytes gives a negative bound, so nothing is copied; bytes
			// past the 36th are never sent.
			for (int i = 0; i < Math.min(bytes.length - 18, 18); ++i) {
				packet[i + 2] = bytes[18 + i];
			}
		}
		return packet;
	}

	public static void parsePowerPercentage(byte[] data) {
		// Byte 6 is read as signed, so raw values above 127 come out negative.
		powerPercentage = (short) data[6];
		Log.d("DataTransform", "Power Percentage:" + powerPercentage);
	}

	public static void updatePressureValues(byte[] data) {
		
		values[0][0] = (unsignedWord(data[2],
					data[3]) / 10.0F);
		values[0][1] = (unsignedWord(data[4],
				data[5]) / 10.0F);
		
		// The same pressure decoding as parseRecord, applied at fixed offsets 2 to 4 for row 0;
		// temperature follows from offsets 5 and 6.
		values[0][0] = ((data[4] & 0xFF) << 16
			| (data[3] & 0xFF) << 8 | data[2] & 0xFF) / 4096.0F * 0.75F;
		values[0][1] = (signedWord(data[6],
				data[5]) / 480.0F + 42.5F);
		// Refreshes the pressure screen only while its static activity reference is set.
		if (PressureActivity_3.activity != null)
			PressureActivity_3.showValues();
	}
	
}
