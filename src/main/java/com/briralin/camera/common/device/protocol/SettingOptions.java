/*
 * Provides fixed label arrays for timer, interval, rate, recording-duration and lapse choices, and
 * converts integer setting entries into seconds or into string resource ids. Entries are grouped
 * by thousands. Both resource lookups start from a default id that a switch may override, so an
 * unknown value gives the default rather than an error.
 */
package com.briralin.camera.common.device.protocol;

import com.briralin.camera.R;

public class SettingOptions {

	public static String[] timerLabels = { "3 sec", "5 sec", "10 sec", "15 sec" };
	public static String[] timerShortLabels = { "3s", "5s", "10s", "15s" };
	public static String[] intervalLabels = { "0.5 sec", "1 sec", "2 sec", "5 sec", "10 sec", "30 sec", "60 sec" };
	public static String[] intervalDecimalLabels = { "0.5 sec", "1.0 sec", "2.0 sec", "5.0 sec", "10.0 sec", "30.0 sec", "60.0 sec" };
	/**
	 * rateLabels[i] and rateValues[i] hold the same number, e.g. index 1 gives "4 rate" and "4".
	 */
	public static String[] rateLabels = { "8 rate", "4 rate", "2 rate" };
	public static String[] rateValues = { "8", "4", "2" };
	public static String[] recordDurationLabels = { "5 min", "20 min", "60 min", "120 min", "max" };
	public static String[] recordDurationLongLabels = { "5 minutes", "20 minutes", "60 minutes", "120 minutes", "max" };
	/**
	 * lapseLabels[i] and lapseValues[i] also match by index, e.g. index 2 gives "30 sec" and "30".
	 */
	public static String[] lapseLabels = { "5 sec", "10 sec", "30 sec", "60 sec" };
	public static String[] lapseValues = { "5", "10", "30", "60" };

	// timer entries: 1001 off, 1002 2s, 1003 5s, 1004 10s
	public static int timerToSeconds(int entry) {
		// Any entry other than 1002 to 1004, 1001 included, gives 0 seconds.
		int value = 0;

		switch (entry) {
			case 1002: {
				value = 2;
				break;
			}

			case 1003: {
				value = 5;
				break;
			}

			case 1004: {
				value = 10;
				break;
			}
		}

		return value;
	}

	public static int secondsToTimer(int seconds) {
		// Seconds other than 2, 5 or 10 fall back to 1001, so secondsToTimer(timerToSeconds(e))
		// returns e for each entry from 1001 to 1004.
		int entry = 1001;

		switch (seconds) {
			case 2: {
				entry = 1002;
				break;
			}

			case 5: {
				entry = 1003;
				break;
			}

			case 10: {
				entry = 1004;
				break;
			}
		}

		return entry;
	}

	public static int getKeyResId(int value) {
		// This default also covers 4001 and every entry in the 1000s and 3000s, since they have no
		// case here.
		int resId = R.string.wb_auto_key;

		switch (value) {
		case 2001:
			resId = R.string.iso_auto_key;
			break;
		// From 2002 through 2008 this returns the same iso_ ids as getTextResId; only 2001 differs
		// between the two lookups.
		case 2002:
			resId = R.string.iso_100;
			break;
		case 2003:
			resId = R.string.iso_200;
			break;
		case 2004:
			resId = R.string.iso_400;
			break;
		case 2005:
			resId = R.string.iso_800;
			break;
		case 2006:
			resId = R.string.iso_1600;
			break;
		case 2007:
			resId = R.string.iso_3200;
			break;
		case 2008:
			resId = R.string.iso_6400;
			break;

		case 4002:
			resId = R.string.wb_native_key;
			break;
		case 4003:
			resId = R.string.wb_3000K_key;
			break;
		case 4004:
			resId = R.string.wb_5500K_key;
			break;
		case 4005:
			resId = R.string.wb_6500K_key;
			break;

		case 5001:
			resId = R.string.sharp_high_key;
			break;
		case 5002:
			resId = R.string.sharp_medium_key;
			break;
		case 5003:
			resId = R.string.sharp_low_key;
			break;
		}

		return resId;
	}

	public static int getTextResId(int value) {
		// The default stands for 1001 as well as for any unlisted value.
		int resId = R.string.timer_off_text;

		switch (value) {
		case 1002:
			resId = R.string.timer_2s_text;
			break;
		case 1003:
			resId = R.string.timer_5s_text;
			break;
		case 1004:
			resId = R.string.timer_10s_text;
			break;

		case 2001:
			resId = R.string.iso_auto;
			break;
		case 2002:
			resId = R.string.iso_100;
			break;
		case 2003:
			resId = R.string.iso_200;
			break;
		case 2004:
			resId = R.string.iso_400;
			break;
		case 2005:
			resId = R.string.iso_800;
			break;
		case 2006:
			resId = R.string.iso_1600;
			break;
		case 2007:
			resId = R.string.iso_3200;
			break;
		case 2008:
			resId = R.string.iso_6400;
			break;

		// Entries 3001 to 3009 step through the ev_ strings in order, and 3005 maps to ev_0_text.
		case 3001:
			resId = R.string.ev_20n_text;
			break;
		case 3002:
			resId = R.string.ev_15n_text;
			break;
		case 3003:
			resId = R.string.ev_10n_text;
			break;
		case 3004:
			resId = R.string.ev_05n_text;
			break;
		case 3005:
			resId = R.string.ev_0_text;
			break;
		case 3006:
			resId = R.string.ev_05_text;
			break;
		case 3007:
			resId = R.string.ev_10_text;
			break;
		case 3008:
			resId = R.string.ev_15_text;
			break;
		case 3009:
			resId = R.string.ev_20_text;
			break;

		case 4001:
			resId = R.string.wb_auto;
			break;
		case 4002:
			resId = R.string.wb_native;
			break;
		case 4003:
			resId = R.string.wb_3000K;
			break;
		case 4004:
			resId = R.string.wb_5500K;
			break;
		case 4005:
			resId = R.string.wb_6500K;
			break;

		case 5001:
			resId = R.string.sharp_high_text;
			break;
		case 5002:
			resId = R.string.sharp_medium_text;
			break;
		case 5003:
			resId = R.string.sharp_low_text;
			break;
		}

		return resId;
	}
}
