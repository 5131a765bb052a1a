/*
 * Shows a list of options loaded from a string-array resource whose id arrives in the launching
 * intent, appending an optional parallel notes array to each label and marking the row at the
 * passed current index with a checked radio icon. Tapping a row finishes with RESULT_OK and the
 * tapped index under the same EXTRA_CURRENT_VALUE key the caller used to send the current value.
 * Back and the title bar's left button both finish with RESULT_CANCELED.
 */
package com.briralin.camera.ui.live.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("ViewHolder")
public class SettingValueChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys: the caller passes resource ids for the options, title and notes plus the
	 * selected index, and EXTRA_CURRENT_VALUE also carries the chosen index back in the result.
	 */
	public static String EXTRA_OPTIONS = "SETTING_OPTIONS";
	public static String EXTRA_TITLE = "Setting_title";
	public static String EXTRA_OPTIONS_NOTE = "Setting_options_note";
	public static String EXTRA_CURRENT_VALUE = "CURRENT_VALUE";

	private CustomTitleBar titleBar;
	private int titleResId;

	/**
	 * Index into options of the row shown checked; it is 0 when the extra is absent.
	 */
	private int currentValue;

	private ArrayList<String> options;
	/**
	 * Stays null unless a notes array id is passed, and getView checks for null before appending.
	 */
	private ArrayList<String> notes = null;
	private ListView listView;
	private OptionAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_value_choose);

		titleResId = getIntent().getIntExtra(EXTRA_TITLE, R.string.setting);
		// The default 0 goes straight to getStringArray, so the caller must supply a real array
		// id.
		int optionsId = getIntent().getIntExtra(EXTRA_OPTIONS, 0);
		options = new ArrayList<>(Arrays.asList(getResources().getStringArray(optionsId)));

		// -1 means no notes. A notes array must be at least as long as options, because getView
		// indexes it with the same position.
		int notesId = getIntent().getIntExtra(EXTRA_OPTIONS_NOTE, -1);
		if (notesId != -1) {
			notes = new ArrayList<>(Arrays.asList(getResources().getStringArray(notesId)));
		}

		currentValue = getIntent().getIntExtra(EXTRA_CURRENT_VALUE, 0);

		titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
		titleBar.setMiddleTitle(titleResId);

		titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
			@Override
			public void onLeftClick() {
				onBackPressed();
			}

			@Override
			public void onMiddleClick() {

			}

			@Override
			public void onRightClick() {

			}
		});

		listView = (ListView) findViewById(R.id.listView);
		adapter = new OptionAdapter();
		listView.setAdapter(adapter);
		// Scrolls the list so the current entry is at the top of the visible rows.
		listView.setSelection(currentValue);
		listView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// The result is an index into the same options array, so the caller gets back the same
		// kind of value it sent.
		data.putExtra(EXTRA_CURRENT_VALUE, position);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The title bar's left button also calls this, so both ways out report cancellation.
		setResult(RESULT_CANCELED);
		finish();
	}

	private class OptionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return options == null ? 0 : options.size();
		}

		@Override
		public Object getItem(int position) {
			return options.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(SettingValueChooseActivity.this, R.layout.setting_value_item, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.tvName);
				holder.iconView = (ImageView) convertView.findViewById(R.id.ivRight);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Example: option "720P" with note " (HD)" shows "720P (HD)"; with no notes it shows
			// only "720P".
			String title = options.get(position) + (notes == null ? "" : notes.get(position));
			holder.titleView.setText(title);

			// Every row sets an icon explicitly, because a recycled view would otherwise keep the
			// image from its previous row.
			if (position == currentValue) {
				holder.iconView.setImageResource(R.drawable.radio_chk);
			}
			else {
				holder.iconView.setImageResource(R.drawable.radio_nor);
			}

			return convertView;
		}

		public class ViewHolder {
			public TextView titleView;
			public ImageView iconView;
		}
	}
}
