/*
 * Holds the camera's selectable setting values as static shared state: a map from setting key to
 * option list, plus public lists for sizes, frame rates and other settings. Each update method
 * takes a JSON array from the camera, clears its list and copies the strings in. It then sorts the
 * list, reverses it or registers it under a fixed map key. Readers get copies through getOptions.
 */
package com.briralin.camera.common.device.protocol;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CameraOptions {

	/**
	 * Maps a setting key to its selectable values; both the static defaults and the lists the
	 * camera sends end up here.
	 */
	private static Map<String, List<String>> optionsMap = new HashMap<String, List<String>>();

	public static ArrayList<String> sizeOptions = new ArrayList<String>();
	public static List<String> mainOptions = new ArrayList<String>();
	public static List<String> burstOptions = new ArrayList<String>();
	public static ArrayList<String> fpsOptions = new ArrayList<String>();
	public static List<String> meterModeOptions = new ArrayList<String>();
	public static List<String> frameOptions = new ArrayList<String>();
	public static List<String> recordPhotoTimeOptions = new ArrayList<String>();
	public static List<String> auxOptions = new ArrayList<String>();
	private static List<String> timelapseOptions = new ArrayList<String>();

	static {
		putOptions("video_stamp", Arrays.asList("off", "date", "time", "date/time"));
		putOptions("photo_stamp", Arrays.asList("off", "date", "time", "date/time"));
		putOptions("led_mode", Arrays.asList("all enable", "status enable", "all disable"));
		putOptions("video_rotate", Arrays.asList("on", "off"));
		putOptions("photo_auto_sync", Arrays.asList("on", "off"));

	}

	public static ArrayList<String> getOptions(String key) {
		List<String> options = optionsMap.get(key);
		// Returns a fresh copy on every call, and an empty list for an unknown key, so callers can
		// edit the result without touching the map.
		return (options == null) ? (new ArrayList<String>()) : (new ArrayList<String>(options));
	}

	public static void putOptions(String key, List<String> options) {
		optionsMap.put(key, options);
	}

	public static void removeOptions(String key) {
		optionsMap.remove(key);
	}

	public static void putJsonOptions(String key, JSONArray options) {
		if (options != null) {
			try {
				List<String> vector = new ArrayList<String>();
				String option;
				for (int i = 0; i < options.length(); ++i) {
					option = options.optString(i);
					vector.add(option);
				}

				// An empty array leaves any existing entry for the key in place instead of
				// replacing it.
				if (!vector.isEmpty()) {
					putOptions(key, vector);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void updateMainOptions(JSONArray options) {
		if (options != null) {
			try {
				mainOptions.clear();
				String option;
				for (int i = 0; i < options.length(); ++i) {
					option = options.optString(i);
					mainOptions.add(option);
				}
				// Each entry needs an integer right before its first "M", e.g. "12M"; otherwise
				// the sort throws and the catch only prints the trace.
				sortByNumber(mainOptions, "M");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void updateBurstOptions(JSONArray options) {
		if (options != null) {
			try {
				burstOptions.clear();
				String option;
				for (int i = 0; i < options.length(); ++i) {
					option = options.optString(i);
					burstOptions.add(option);
				}
				// The map gets its own copy, so later clears of burstOptions leave
				// burst_capture_number untouched.
				putOptions("burst_capture_number", new ArrayList<String>(burstOptions));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void updateSizeOptions(JSONArray options) {
		if (options != null) {
			try {
				sizeOptions.clear();
				String option;
				for (int i = 0; i < options.length(); ++i) {
					option = options.optString(i);
					// Only this update drops empty strings; the other update methods keep them.
					if (!TextUtils.isEmpty(option))
						sizeOptions.add(option);
				}
				sortBySize(sizeOptions);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void updateFpsOptions(JSONArray options) {
		if (options != null) {
			try {
				fpsOptions.clear();
				String option;
				for (int i = 0; i < options.length(); ++i) {
					option = options.optString(i);
					fpsOptions.add(option);
				}
				sortBySize(fpsOptions);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void updateTimelapseOptions(JSONArray options) {
		if (options != null) {
			try {
				timelapseOptions.clear();
				String option;
				for (int i = 0; i < options.length(); ++i) {
					option = options.optString(i);
					timelapseOptions.add(option);
				}
				// The map holds this same list object, so the next update or reset changes the
				// timelapse_video entry in place.
				putOptions("timelapse_video", timelapseOptions);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void updateMeterModeOptions(JSONArray options) {
		if (options != null) {
			try {
				meterModeOptions.clear();
				String option;
				for (int i = 0; i < options.length(); ++i) {
					option = options.optString(i);
					meterModeOptions.add(option);
				}

				// Stored in reverse of the camera's order, e.g. [a, b, c] becomes [c, b, a].
				Collections.reverse(meterModeOptions);
			} catch (Exception e) {
			}

			// This call sits outside the try, so the entry is registered even if reading the array
			// failed part way; the map shares the list object.
			putOptions("meter_mode", meterModeOptions);
		}
	}

	public static void updateRecordPhotoTimeOptions(JSONArray options) {
		if (options != null) {
			try {
				recordPhotoTimeOptions.clear();
				String option;
				for (int i = 0; i < options.length(); ++i) {
					option = options.optString(i);
					recordPhotoTimeOptions.add(option);
				}
			} catch (Exception e) {
			}

			putOptions("record_photo_time", recordPhotoTimeOptions);
		}
	}

	// insertion sort, largest number (the part before pattern) first
	public static void sortByNumber(List<String> options, String pattern) {
		int size = options.size();
		for (int i = 1; i < size; ++i) {
			String s = options.get(i);
			// E.g. "20M" with pattern "M" gives 20; if the pattern is missing, indexOf returns -1
			// and substring throws.
			int val = Integer.valueOf(s.substring(0, s.indexOf(pattern)));

			int j = i;
			// Because the test is >=, an entry moves past equal numbers, so ties end up reversed:
			// ["12M 4:3", "12M"] becomes ["12M", "12M 4:3"].
			while (j > 0 && val >= Integer.valueOf(options.get(j - 1).substring(0, options.get(j - 1).indexOf(pattern)))) {
				options.set(j, options.get(j - 1));
				j--;
			}
			options.set(j, s);
		}
	}

	// insertion sort, largest sum of width and fps first
	public static void sortBySize(List<String> options) {
		int size = options.size();
		for (int i = 1; i < size; ++i) {
			String s = options.get(i);
			int sizeIndex = s.indexOf("x");
			int fpsIndex = s.indexOf(" ");
			int fpsIndex1 = s.indexOf("FPS");

			// The key is the width plus the number that runs from after the first space to the
			// character before "FPS": "1920x1080 30 FPS" gives 1920 + 30 = 1950, and the height is
			// ignored.
			int val = Integer.valueOf(s.substring(0, sizeIndex)) + Integer.valueOf(s.substring(fpsIndex + 1, fpsIndex1 - 1));

			int j = i;
			while (j > 0) {
				int sizeIndex1 = options.get(j - 1).indexOf("x");
				int sizeValue = Integer.valueOf(options.get(j - 1).substring(0, sizeIndex1));

				int fpsIndex2 = options.get(j - 1).indexOf(" ");
				int fpsIndex3 = options.get(j - 1).indexOf("FPS");
				int fpsValue = Integer.valueOf(options.get(j - 1).substring(fpsIndex2 + 1, fpsIndex3 - 1));

				// Equal keys do not break the loop, so ties end up reversed, as in sortByNumber.
				if (val < sizeValue + fpsValue)
					break;

				options.set(j, options.get(j - 1));
				j--;
			}
			options.set(j, s);
		}
	}

	/**
	 * Only these two lists are emptied; the map and the other lists keep their contents.
	 */
	public static void clearSizeOptions() {
		sizeOptions.clear();
		fpsOptions.clear();
	}

	/**
	 * Forgets the option lists the camera sent (on disconnect); the options map keeps its entries.
	 */
	public static void reset() {
		sizeOptions.clear();
		mainOptions.clear();
		burstOptions.clear();
		fpsOptions.clear();
		// The map entries timelapse_video, meter_mode and record_photo_time share these list
		// objects, so clearing the lists here empties those entries too.
		meterModeOptions.clear();
		frameOptions.clear();
		recordPhotoTimeOptions.clear();
		auxOptions.clear();
		timelapseOptions.clear();
	}
}
