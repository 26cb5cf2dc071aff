/*
 * Keeps the BLE id and push token in the MESSAGE preferences and builds the JSON bodies posted to
 * the backend. The measurement uploads all post to one webhook path, with a body of a seconds
 * timestamp, device_eui and a data object holding one kind of reading. Register and revoke post
 * the push token with type fcm and os android. Each method builds its body, gets the URL from
 * backendUrl and hands the request to the shared queue, leaving replies to its listener objects.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that keep the BLE id and push token in the "MESSAGE" preferences and post JSON to
 * the backend through Volley. All uploads share one request queue and return without waiting for
 * the reply.
 */
public class TextileApi {
	/**
	 * Created lazily and only read through requestQueue(Context), whose lock keeps two first calls
	 * from making two queues.
	 */
	private static RequestQueue requestQueue;

	/**
	 * The app's one request queue, made on first use from the application context.
	 */
	static synchronized RequestQueue requestQueue (Context context) {
		if (requestQueue == null) {
			// The application context lets the queue outlive whatever activity asked for it.
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}

	// Returns the IP address of the first ARP entry that carries a MAC address
	public static String findArpIpAddress() {
		// Each ARP table line is split on runs of spaces, so fields[0] is the IP and fields[3] the
		// hardware address; the header line's fourth word fails the MAC pattern.
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String fields[] = line.split(" +");
				if (fields != null) {
					String macAddress = fields[3];

					Log.e("TAG", "Mac : Outside If " + macAddress);
					// Each dot matches any character, so this checks only the shape of six
					// two-character groups.
					if (macAddress.matches("..:..:..:..:..:..")) {
						Log.e("TAG", line);

						Log.e("TAG", "Mac : " + macAddress
								+ " IP Address : " + fields[0]);
						Log.e("TAG", "Mac_Count  1 MAC_ADDRESS  "
								+ macAddress);
						return fields[0];
					}
				}
			}
		} catch (Exception e) {
		}
		// Null when the file cannot be read, when no line matches, or when a line too short for
		// fields[3] throws and ends the scan.
		return null;
	}

	/**
	 * The backend's base URL: the "backend_url" setting, or https://backend.example without one.
	 */
	static String backendUrl (Context context) {
		return context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE).getString("backend_url", "https://backend.example");
	}

	/**
	 * Returns the saved device address or null; BleEventHandler treats null as "let the user
	 * choose a device".
	 */
	public static String getBtUuid (Context context) {
		SharedPreferences settings = context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);

		return settings.getString("bt_uuid", null);
	}

	/**
	 * Registers without a role or device id; registerToken saves the token first.
	 */
	public static void registerDevice (Context context, String token) {
		registerToken(context, token, null, null);
	}

	public static void uploadHeartRate (Context context, String deviceEui, float bpm) {
		JSONObject postParams = new JSONObject();

		// JSONObject.put throws on NaN or infinite numbers; the error is ignored and whatever was
		// added before it is still posted.
		try {
			JSONObject data = new JSONObject();

			// Integer division drops the milliseconds, e.g. 1999 ms gives 1.
			postParams.put("timestamp", new Date().getTime() / 1000);
			postParams.put("device_eui", deviceEui);

			data.put("heart_rate", bpm);
			postParams.put("data", data);

		}
		catch (Exception e) {
		}

		String url = backendUrl(context) + "/webhook/v1/mountaineering";

		JsonObjectRequest logRequest = new JsonObjectRequest(Request.Method.POST, url, postParams, new SendTemperatureRetrySuccessListener(), new SendTemperatureRetryErrorListener());

		requestQueue(context).add(logRequest);
	}

	public static void uploadTemperatureData(Context context, String deviceEui, float temperature, boolean temperatureController, boolean light) {
		JSONObject postParams = new JSONObject();

		try {
			JSONObject data = new JSONObject();

			postParams.put("timestamp", new Date().getTime() / 1000);
			postParams.put("device_eui", deviceEui);

			data.put("body_temperature_controller", temperatureController);
			data.put("light", light);
			data.put("body_temperature", temperature);
			postParams.put("data", data);

			Log.e("GEMP{",""+ postParams);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		String url = backendUrl(context) + "/webhook/v1/mountaineering";

		JsonObjectRequest logRequest = new JsonObjectRequest(Request.Method.POST, url, postParams, new SendTemperatureAltSuccessListener(), new SendTemperatureAltErrorListener());

		requestQueue(context).add(logRequest);
	}

	public static void uploadLocation(Context context, String deviceEui, Location location) {
		JSONObject postParams = new JSONObject();

		try {
			JSONObject data = new JSONObject();

			postParams.put("timestamp", new Date().getTime() / 1000);
			postParams.put("device_eui", deviceEui);

			// Coordinates go as a two-element array, latitude first.
			JSONArray gps = new JSONArray();
			// A null location throws here; the request still goes out with timestamp and
			// device_eui but no data.
			gps.put(location.getLatitude());
			gps.put(location.getLongitude());

			data.put("gps", gps);
			postParams.put("data", data);

			Log.e("XXXXX","" + postParams.toString());

		}
		catch (Exception e) {
		}

		String url = backendUrl(context) + "/webhook/v1/mountaineering";

		JsonObjectRequest logRequest = new JsonObjectRequest(Request.Method.POST, url,postParams, new SendGpsSuccessListener(), new SendGpsErrorListener());

		requestQueue(context).add(logRequest);
	}

	public static void registerToken(Context context, String deviceToken, String role, String deviceEui) {
		SharedPreferences settings = context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);

		// A given token is saved first, so later calls that pass null still send the last saved
		// token.
		if (deviceToken != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();

			settingsEditor.putString("device_token", deviceToken);
			settingsEditor.commit();
		}
		String settingDeviceToken = settings.getString("device_token", null);

		// The saved value wins, which after the save above equals any non-null argument; with
		// neither, the token key is left out.
		String token = (settingDeviceToken != null) ? settingDeviceToken : deviceToken;
		JSONObject postParams = new JSONObject();

		try {
			if (token != null) {
				postParams.put("token", token);
			}
			postParams.put("type", "fcm");
			postParams.put("os", "android");

			// Role and device_eui are sent only when given, so registerDevice posts just token,
			// type and os.
			if (role != null) {
				postParams.put("role", role);
			}

			if (deviceEui != null) {
				postParams.put("device_eui", deviceEui);
			}
		}
		catch (Exception e) {
		}

		Log.e("XXXXX", "" + postParams);
		String url = backendUrl(context) + "/api/v1/user/device/token/register";

		JsonObjectRequest logRequest = new JsonObjectRequest(Request.Method.POST, url,postParams, new RegisterTokenSuccessListener(), new RegisterTokenErrorListener());

		requestQueue(context).add(logRequest);
	}

	public static void uploadAlarm(Context context, String deviceEui, boolean shouldAlarm) {
		JSONObject postParams = new JSONObject();

		try {
			JSONObject data = new JSONObject();

			postParams.put("timestamp", new Date().getTime() / 1000);
			postParams.put("device_eui", deviceEui);

			// The flag is sent as 1 or 0, not as a JSON boolean.
			data.put("alarm", shouldAlarm ? 1 : 0);
			postParams.put("data", data);

			Log.e("XXXXX", "" + postParams);
		}
		catch (Exception e) {
		}

		String url = backendUrl(context) + "/webhook/v1/mountaineering";

		JsonObjectRequest logRequest = new JsonObjectRequest(Request.Method.POST, url,postParams, new SendTemperatureSuccessListener(), new SendTemperatureErrorListener());

		requestQueue(context).add(logRequest);
	}

	public static void clearBtUuid (Context context) {
		SharedPreferences settings = context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = settings.edit();

		// Afterwards getBtUuid returns null, so the next textile device found goes to the chooser
		// instead of connecting at once.
		settingsEditor.remove("bt_uuid");
		settingsEditor.commit();
	}

	public static void saveBtUuid (Context context, String uuid) {
		SharedPreferences settings = context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = settings.edit();

		// BleEventHandler compares this value with device addresses, ignoring case.
		settingsEditor.putString("bt_uuid", uuid);
		settingsEditor.commit();
	}

	public static void unregisterDevice(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);
		// Both values are read before clearing, so the revoke body can still name the device.
		String settingDeviceToken = settings.getString("device_token", null);
		String settingBtUuid = settings.getString("bt_uuid", null);

		// The id is removed locally before the request is sent and whatever its outcome;
		// device_token stays saved.
		clearBtUuid(context);

		JSONObject postParams = new JSONObject();

		try {
			if (settingDeviceToken != null) {
				postParams.put("token", settingDeviceToken);
			}
			postParams.put("type", "fcm");
			postParams.put("os", "android");

			if (settingBtUuid != null) {
				postParams.put("device_eui", settingBtUuid);
			}
		}
		catch (Exception e) {
		}

		String url = backendUrl(context) + "/api/v1/user/device/token/revoke";

		JsonObjectRequest logRequest = new JsonObjectRequest(Request.Method.POST, url,postParams, new RevokeTokenSuccessListener(), new RevokeTokenErrorListener());

		requestQueue(context).add(logRequest);
	}
}
