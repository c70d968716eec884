package com.elvotia.catalogair.helpers;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibration helpers that fail silently.
 */
public class VibrateHelper {

	public static void vibrate(Context context, long milliseconds) {

		// Chargement du vibrator
		try {
			// Any failure, such as a missing vibrator service, a null context or a missing
			// permission, is swallowed and the device just doesn't vibrate.
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	
			// Lancement du vibrator
			v.vibrate(milliseconds);
		} catch (Exception exception) {
			// Impossible de faire vibrer le téléphone
		}
	}

	public static void vibrate(Context context, long[] pattern, int repeat) {

		// Chargement du vibrator
		try {
			// repeat is an index into pattern where looping restarts; -1 means play once.
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	
			// Lancement du vibrator
			v.vibrate(pattern, repeat);
		} catch (Exception exception) {
			// Impossible de faire vibrer le téléphone
		}
	}
}
