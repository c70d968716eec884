package com.elvotia.catalogair.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.utils.Settings;
import com.elvotia.catalogair.utils.StringUtils;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * Handles values linked to the environment
 */
public class EnvironmentHelper {

	/**
	 * Application version used when the installed one can't be read
	 */
	private static final String DEFAULT_VERSION = "0.0.16";

	/**
	 * Default phone number value if none is found
	 */
	private static final String DEFAULT_PHONE = "n/a";

	/**
	 * Lock on the application version;
	 */
	private static final Object appVersionLock = new Object();
	/**
	 * Current Device Info
	 */
	public static final String TYPE = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT;

	/**
	 * File separator character depending on the device
	 */
	private static final char FILE_SEPARATOR = File.separatorChar;
	/**
	 * Main local storage folder
	 */
	public static final String STORAGE_FOLDER = Environment.getExternalStorageDirectory().getPath() + FILE_SEPARATOR;

	/**
	 * Storage folder for images on the device
	 */
	public static final String IMAGE_STORAGE_FOLDER = STORAGE_FOLDER + "PictBaseVille" + FILE_SEPARATOR + "Images" + FILE_SEPARATOR;

	/**
	 * Application version
	 */
	private static String appVersion = null;

	/**
	 * Retrieves the application version
	 * @return application version
	 */
	public static String getAppVersion(Context context) {
		// For thread safety, app version is set lazily
		String result = appVersion;
		// Double-checked lazy init: the unsynchronized read skips the lock once a version is
		// cached, and the second check inside the lock stops two threads from both querying the
		// package manager.
		if (result == null) {
			synchronized(appVersionLock) {
				if (appVersion == null) {
					PackageManager manager = context.getPackageManager();
					PackageInfo info;
					try {
						info = manager.getPackageInfo(context.getPackageName(), 0);
						result = info.versionName;
						appVersion = result;

					} catch (PackageManager.NameNotFoundException e) {
						// this should never happen, but in case of failure default value is returned
						Crashlytics.logException(e);
						// On failure the default is cached too, so the lookup is never retried for
						// the life of the process.
						appVersion = DEFAULT_VERSION;
					}
				}
			}
		}
		// In any case, just return the version
		return appVersion;
	}

	/**
	 * Retrieves the phone number
	 * @return phone number
	 */
	public static String getPhoneNumber() {
		// Always returns the placeholder; no telephony lookup is made.
		return DEFAULT_PHONE;
	}

	/**
	 * Retrieves current device's info
	 * @return info string
	 */
	public static String getDeviceInfo() {
		return TYPE;
	}

	/**
	 * Initializes the local device id and persists it on the Settings
	 * @param context
	 */
	public static void initializeDeviceId(Context context) {
		Settings settings = Settings.getInstance();
		String deviceId = settings.getDeviceId();
		// An existing id is kept, so the id is computed only once and then stays stable across
		// launches.
		if (TextUtils.isEmpty(deviceId)) {
			// Hardware fields joined with '#'; safe() keeps a null field from breaking the string.
			String buildInfo = StringUtils.safe(Build.BOARD) + "#"
					+ StringUtils.safe(Build.BRAND) + "#"
					+ StringUtils.safe(Build.CPU_ABI) + "#"
					+ StringUtils.safe(Build.DEVICE) + "#"
					+ StringUtils.safe(Build.MANUFACTURER) + "#"
					+ StringUtils.safe(Build.MODEL) + "#"
					+ StringUtils.safe(Build.PRODUCT);

			// getDeviceId below needs the phone state permission and a telephony service; without
			// them this can throw or yield null.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			String imei = tm.getDeviceId();
			String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);

			String serial = null;
			// Build.SERIAL exists only from Gingerbread on, so older devices contribute an empty
			// serial.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
				serial = Build.SERIAL;
			}

			String deviceIds = StringUtils.safe(imei) + "#" + StringUtils.safe(androidId) + "#" +StringUtils.safe(serial);
			// The two 32-bit hashes are widened to the most and least significant longs, so each
			// half has its top 32 bits as sign extension only; two devices can collide when both
			// strings hash alike.
			deviceId = new UUID(buildInfo.hashCode(), deviceIds.hashCode()).toString();
			Settings.getInstance().setDeviceId(deviceId);
		}
	}

	/**
	 * Retrieves the current locale's country
	 * @return a country code like FR
	 */
	public static String getLocale() {
		// May be empty when the default locale has no country.
		return Locale.getDefault().getCountry();
	}

}
