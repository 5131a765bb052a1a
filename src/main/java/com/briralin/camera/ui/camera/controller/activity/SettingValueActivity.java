/*
 * Shows one camera setting's options as a radio list and returns the tapped value. It is launched
 * with a setting type and a bundle holding a CameraSettingItem and an optional list of option
 * strings. If that list is missing or empty, it blocks the screen, asks SettingsManager for the
 * options and fills the list on the UI thread when the reply arrives. A tap stores the chosen
 * string in the item, posts it on EventBus with the setting type and closes the screen. A
 * broadcast receiver raises or lowers a touch-blocking cover while the camera is capturing,
 * recording, updating firmware or formatting the SD card, and closes the screen on a setting
 * change or a firmware update start.
 */
package com.briralin.camera.ui.camera.controller.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.model.SettingValue;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.CameraOptions;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.SettingValueLocalizer;
import com.briralin.camera.ui.camera.controller.widget.CameraSettingItem;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewHolder")
public class SettingValueActivity extends CameraSettingBaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys. EXTRA_SETTING_VALUE must hold a Bundle that carries the item and,
	 * optionally, its option list.
	 */
	public static String EXTRA_SETTING_TYPE = "SETTING_TYPE";
	public static String EXTRA_SETTING_VALUE = "SETTING_VALUE";

	private String settingType;
	private CameraSettingItem item;
	private List<String> values;
	/**
	 * Static, so its value is shared by every instance. It is set from broadcast extras and put
	 * back to -1 when an operation ends.
	 */
	private static int currentOperationModel = -1;

	private CustomTitleBar titleBar;

	private View settingBlank;
	private ListView listView;
	private ValueAdapter adapter;
	/**
	 * Set only when the item's value matches an entry in values. Otherwise it keeps its old value,
	 * which is 0 on first use.
	 */
	private int selectedIndex;

	private RelativeLayout blockingCover;
	private TextView infoText;
	/**
	 * True from start_video_record until video_record_complete, so that photo_taken doesn't lift
	 * the cover during a recording.
	 */
	private boolean recording;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_setting_device_activity);
		settingType = getIntent().getStringExtra(EXTRA_SETTING_TYPE);
		Bundle settingValues = getIntent().getBundleExtra(EXTRA_SETTING_VALUE);
		// Assumes the bundle extra is present and holds the item; a missing extra throws here
		// before any view is set up.
		item = settingValues.getParcelable(CameraSettingItem.EXTRA_ITEM);
		values = settingValues.getStringArrayList(CameraSettingItem.EXTRA_OPTIONS);
		// Runs before the adapter exists, so the setSelection call below can scroll straight to
		// the current value when options came with the intent.
		updateSelection();

		titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
		titleBar.setMiddleTitle(item.name);
		titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
			@Override
			public void onLeftClick() {
				finish();
			}

			@Override
			public void onMiddleClick() {
			}

			@Override
			public void onRightClick() {
			}
		});

		settingBlank = findViewById(R.id.setting_blank);
		settingBlank.setVisibility(View.VISIBLE);
		blockingCover = (RelativeLayout) findViewById(R.id.rlBlockingCover);
		infoText = (TextView) findViewById(R.id.tvInfo);
		// Consumes every touch while the cover is visible, so list rows under it can't be tapped.
		blockingCover.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		listView = (ListView) findViewById(R.id.listView);
		adapter = new ValueAdapter();
		listView.setAdapter(adapter);
		listView.setSelection(selectedIndex);
		listView.setOnItemClickListener(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppPackageNames.withPrefix("start_photo_capture"));
		intentFilter.addAction(AppPackageNames.withPrefix("photo_taken"));
		intentFilter.addAction(AppPackageNames.withPrefix("burst_complete"));
		intentFilter.addAction(AppPackageNames.withPrefix("precise_cont_complete"));
		intentFilter.addAction(AppPackageNames.withPrefix("start_video_record"));
		intentFilter.addAction(AppPackageNames.withPrefix("video_record_complete"));
		intentFilter.addAction(AppPackageNames.withPrefix("start_fwupdate"));
		intentFilter.addAction(AppPackageNames.withPrefix("self_capture_stop"));
		intentFilter.addAction(AppPackageNames.withPrefix("setting_changed"));
		intentFilter.addAction(AppPackageNames.withPrefix("enter_fwupdate"));
		intentFilter.addAction(AppPackageNames.withPrefix("exit_fwupdate"));
		intentFilter.addAction(AppPackageNames.withPrefix("enter_sdformat"));
		intentFilter.addAction(AppPackageNames.withPrefix("exit_sdformat"));
		// Registered here and unregistered in onDestroy; the pair must stay matched or
		// unregisterReceiver throws.
		registerReceiver(receiver, intentFilter);

		// Only an empty or absent option list triggers a camera request. The cover, with no text,
		// blocks the list until the reply or error arrives.
		if (null == values || values.size() <= 0) {
			showCover(true, "");

			SettingsManager.getInstance().requestOptions(item.key, new CameraMessageListener() {
				@Override
				public void onReply(CameraMessage cameraMessage, JSONObject responseJson) {
					// Only photo_size, video_resolution and timelapse_video_resolution pick their
					// list here, handed to values on the UI thread below; every other key is read
					// back through CameraOptions.getOptions further down.
					JSONArray options = responseJson.optJSONArray("options");
					String settingID = item.key;
					List<String> replyValues = null;
					if ("photo_size".equals(settingID)) {
						CameraOptions.updateMainOptions(options);
						replyValues = CameraOptions.mainOptions;
					} else if ("burst_capture_number".equals(settingID)) {
						CameraOptions.updateBurstOptions(options);
					} else if ("meter_mode".equals(settingID)) {
						CameraOptions.updateMeterModeOptions(options);
					} else if ("record_photo_time".equals(settingID)) {
						CameraOptions.updateRecordPhotoTimeOptions(options);
					} else if ("video_resolution".equals(settingID)) {
						CameraOptions.updateSizeOptions(options);
						replyValues = CameraOptions.sizeOptions;
					} else if ("timelapse_video_resolution".equals(settingID)) {
						CameraOptions.updateFpsOptions(options);
						replyValues = CameraOptions.fpsOptions;
					} else {
						// Keys without a dedicated updater are stored generically, so
						// CameraOptions.getOptions(item.key) can return them in the UI-thread
						// step.
						CameraOptions.putJsonOptions(settingID, options);
					}
					// Copied into a final local so the Runnable below can capture it.
					final List<String> receivedValues = replyValues;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread because values, the adapter and the list view
							// are touched here while the reply may arrive on another thread.
							showCover(false, "");

							if (null != receivedValues)
								values = receivedValues;

							if (null == values || values.size() <= 0)
								values = CameraOptions.getOptions(item.key);

							// For these three keys the stored options are cleared once values has
							// been filled from them.
							if ("video_quality".equals(item.key))
								CameraOptions.removeOptions("video_quality");
							else if ("timelapse_video_quality".equals(item.key))
								CameraOptions.removeOptions("timelapse_video_quality");
							else if ("stitch_distance".equals(item.key))
								CameraOptions.removeOptions("stitch_distance");

							// Recomputes selectedIndex against the new list, then redraws and
							// scrolls so the current value's row is visible.
							updateSelection();
							adapter.notifyDataSetChanged();
							listView.setSelection(selectedIndex);
						}
					});
				}

				@Override
				public void onError(CameraMessage cameraMessage, JSONObject event) {
					// A failed request closes the screen without posting any value.
					finish();
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemId returns the position, so the position indexes values directly.
		item.value = values.get(position);

		// The event carries the item, now holding the new value, plus settingType. The screen
		// closes right away without waiting for any camera reply.
		EventBus.getDefault().post(new SettingValue(item, settingType));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// Logs every received action under the tag "debug".
			AppLogger.logDebugWithTag("debug", "------------------- BroadcastReceiver action = " + action, new Object[0]);
			if (AppPackageNames.withPrefix("start_photo_capture").equals(action)) {
				currentOperationModel = intent.getIntExtra("current_operation_model", -1);
				// Only mode 1 raises the cover; any other mode is recorded but leaves the cover as
				// it is.
				switch (currentOperationModel) {
					// normal photo capture
					case 1:
						showCover(true, getString(R.string.in_normal_capturing));
						break;
					default:
						break;
				}
			} else if (AppPackageNames.withPrefix("photo_taken").equals(action)) {
				// A photo_taken during a recording leaves the cover and the mode in place; only
				// video_record_complete clears them.
				if (!recording) {
					showCover(false, null);
					currentOperationModel = -1;
				}

			} else if (AppPackageNames.withPrefix("burst_complete").equals(action)) {

				showCover(false, null);
				currentOperationModel = -1;

			} else if (AppPackageNames.withPrefix("precise_cont_complete").equals(action)) {

				showCover(false, null);
				currentOperationModel = -1;

			} else if (AppPackageNames.withPrefix("start_video_record").equals(action)) {
				currentOperationModel = intent.getIntExtra("current_operation_model", -1);
				recording = true;
				showCover(true, getString(R.string.in_recording));

			} else if (AppPackageNames.withPrefix("video_record_complete").equals(action)) {
				recording = false;
				showCover(false, null);
				currentOperationModel = -1;

			} else if (AppPackageNames.withPrefix("start_fwupdate").equals(action)) {
				// A firmware update start closes this screen instead of just covering it, as
				// enter_fwupdate does.
				finish();
			} else if (AppPackageNames.withPrefix("self_capture_stop").equals(action)) {
				showCover(false, null);
				currentOperationModel = -1;
			} else if (AppPackageNames.withPrefix("setting_changed").equals(action)) {
				finish();

			} else if (AppPackageNames.withPrefix("enter_fwupdate").equals(action)) {
				showCover(true, getString(R.string.setting_firmware_upgrade));
			} else if (AppPackageNames.withPrefix("exit_fwupdate").equals(action)) {
				showCover(false, null);

			} else if (AppPackageNames.withPrefix("enter_sdformat").equals(action)) {
				showCover(true, getString(R.string.sd_card_format));
			} else if (AppPackageNames.withPrefix("exit_sdformat").equals(action)) {
				showCover(false, null);
			}
		}
	};

	// Refreshes the item's current value and finds its position in the option list.
	private void updateSelection() {
		// Reloads the item's value from SettingsManager so the check mark reflects the stored
		// setting, not the value passed in the intent.
		item.setValue(SettingsManager.getInstance().getString(item.key));

		int valueCount = values == null ? 0 : values.size();
		// The first equal entry wins. With values ["off","5 minutes"] and a stored value of "5
		// minutes", selectedIndex becomes 1.
		for (int i = 0; i < valueCount; ++i) {
			if (values.get(i).equals(item.value)) {
				selectedIndex = i;
				break;
			}
		}
	}

	private class ValueAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty, so the list shows no rows while options are still
			// loading.
			return values == null ? 0 : values.size();
		}

		@Override
		public Object getItem(int position) {
			return values.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, so every branch below must set the text, icon and divider again
			// on reused views.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(SettingValueActivity.this, R.layout.setting_value_item, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
				holder.iconView = (ImageView) convertView.findViewById(R.id.ivRight);
				holder.divider = convertView.findViewById(R.id.setting_item_divider);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String text = values.get(position);
			// Raw camera strings are turned into display text per key. For example, "5 minutes"
			// becomes "5 " followed by the localized minute word, and "off" shows the never
			// string.
			if ("auto_power_off".equals(item.key)) {
				if ("off".equals(text)) {
					holder.nameView.setText(R.string.auto_power_off_never);
				} else {
					text = text.replace("minutes", getString(R.string.minute));
					holder.nameView.setText(text);
				}
			} else if ("precise_selftime".equals(item.key)) {
				// Replaces every "s" in the text, so "10s" becomes "10" followed by the localized
				// second word.
				text = text.replace("s", getString(R.string.second));
				holder.nameView.setText(text);
			} else if ("precise_cont_time".equals(item.key)) {
				// "1.0 sec" first becomes "1.0 " plus the second word, then loses its spaces and
				// ".0", leaving "1" plus the second word; min values are handled the same way.
				if (text.contains("sec")) {
					text = text.replace("sec", getString(R.string.second));
					text = text.replace(" ", "");
					text = text.replace(".0", "");
					holder.nameView.setText(text);
				} else if (text.contains("min")) {
					text = text.replace("min", getString(R.string.minute));
					text = text.replace(" ", "");
					text = text.replace(".0", "");
					holder.nameView.setText(text);
				} else {
					holder.nameView.setText(text);
				}
			} else if ("timelapse_video".equals(item.key)) {
				// These values arrive as bare numbers, so the second word is appended, turning "5"
				// into "5" plus the second word.
				holder.nameView.setText(text + getString(R.string.second));

			} else if ("timelapse_video_duration".equals(item.key)) {
				if ("off".equals(text)) {
					holder.nameView.setText(R.string.set_timelapse_duratoin_off);
				} else {
					text = text.replace("s", getString(R.string.second));
					holder.nameView.setText(text);
				}
			} else if ("record_photo_time".equals(item.key)) {
				holder.nameView.setText(text + getString(R.string.second));
			} else if ("loop_rec_duration".equals(item.key)) {
				// "max" is matched ignoring case. Other values drop their spaces before "minutes"
				// is replaced, so "3 minutes" becomes "3" plus the minute word.
				if ("max".equalsIgnoreCase(text)) {
					holder.nameView.setText(R.string.loop_video_duration_max);
				} else {
					text = text.replace(" ", "");
					text = text.replace("minutes", getString(R.string.minute));
					holder.nameView.setText(text);
				}
			} else {
				// Every key not handled above goes through SettingValueLocalizer with its key.
				text = SettingValueLocalizer.localizeValue(SettingValueActivity.this, item.key, text);
				holder.nameView.setText(text);
			}


			// The checked radio icon marks only the row at selectedIndex.
			if (position == selectedIndex) {
				holder.iconView.setImageResource(R.drawable.radio_chk);
			} else {
				holder.iconView.setImageResource(R.drawable.radio_nor);
			}
			
			// The last row hides its divider, and every other row shows it again, since recycled
			// views may carry either state.
			if (position == getCount() - 1){ 
				holder.divider.setVisibility(View.GONE);
			}else{
				holder.divider.setVisibility(View.VISIBLE);
			}

			return convertView;
		}


		public class ViewHolder {

			public TextView nameView;
			public ImageView iconView;
			public View divider;
		}
	}

	/**
	 * Posts to the UI thread so the broadcast receiver and the network reply can both call it.
	 * Hiding always clears the text, whatever info is passed.
	 */
	private void showCover(final boolean show, final String info) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (show) {
					blockingCover.setVisibility(View.VISIBLE);
					infoText.setText(info);
				} else {
					blockingCover.setVisibility(View.GONE);
					infoText.setText("");
				}
			}
		});
	}

}
