/*
 * Provides a bottom sheet where the user enters the password for the phone's connected Wi-Fi
 * network or its hotspot and saves it as a WifiInfo2 through LiveWifiManager. The "is_wifi"
 * argument selects station or hotspot wording and checks. The "is_edit" argument, with MAC, SSID
 * and password arguments, fills in an existing entry; otherwise the sheet reads the live network
 * state in onResume and on LiveWifiManager connection callbacks, registered in onCreateView and
 * removed in onDestroy. Each state update sets wifiSsid, wifiMac and any stored password, and it
 * shows an error and disables Save when the network is unusable or its SSID contains Chinese text.
 * Save rejects a password containing Chinese text; otherwise it stores the entry, notifies
 * OnWifiSavedListener and dismisses.
 */
package com.briralin.camera.ui.live.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.dao.wifi.WifiInfo2;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ChineseTextChecker;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.live.module.LiveWifiInfo;
import com.briralin.camera.ui.live.module.LiveWifiManager;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import java.util.List;

public class LiveNetworkInfoFragment extends DimPanelFragment {
	/**
	 * Set from the arguments in onCreateView. When true, the sheet edits the passed-in entry and
	 * skips live network tracking and listener registration.
	 */
	private boolean	isEdit;
	/**
	 * True for a station network and false for the phone's hotspot; it also decides the saved wifi
	 * type, 0 or 1.
	 */
	private boolean	isWifi;
	private TextView ssidText;
	private EditText passwordEdit;
	private TextView saveButton;
	private ImageView clearPwdButton;
	private TextView wifiErrorText;
	private TextView pwdErrorText;
	/**
	 * These three values go into the saved entry. In edit mode they come from the arguments;
	 * otherwise they are filled by updateStaWifiInfo or updateApStatus.
	 */
	private String wifiMac;
	private String wifiSsid;
	private String wifiPwd;
	private OnWifiSavedListener listener;

	public void setOnWifiSavedListener(OnWifiSavedListener listener) {
		this.listener = listener;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_live_net_wifi_info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.BottomEditStyle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);
		// The fragment expects an arguments bundle; only the boolean flags have defaults.
		isEdit = getArguments().getBoolean("is_edit", false);
		isWifi = getArguments().getBoolean("is_wifi",true);
		if (isEdit) {
			wifiMac = getArguments().getString("wifi_mac");
			wifiSsid = getArguments().getString("wifi_ssid");
			wifiPwd = getArguments().getString("wifi_pwd");
		}
		initViews(contentView);
		// The listener is registered only outside edit mode, matching the removal in onDestroy
		// under the same check.
		if (!isEdit) {
			LiveWifiManager.getInstance().addListener(wifiListener);
		}
		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!isEdit) {
			LiveWifiManager.getInstance().removeListener(wifiListener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isEdit) {
			String currentSsid = null;
			if (isWifi) {
				if(WifiUtils.isWifiConnected(getActivity())) {
					currentSsid = WifiUtils.getWifiSsid(getActivity());
				}
			}
			else {
				if(WifiUtils.isWifiApEnabled(getActivity())) {
					currentSsid = WifiUtils.getWifiApSsid(getActivity());
				}
			}

			// The refresh is skipped only when a current SSID exists and, with quotes stripped,
			// equals the one already shown. For example, "\"Home\"" matches Home, so returning
			// from settings to the same network keeps a typed password instead of refilling it.
			if (currentSsid == null || wifiSsid == null || !TextUtils.equals(currentSsid.replace("\"", ""), wifiSsid)) {
				// A null SSID means Wi-Fi is disconnected or the hotspot is off, and it is passed
				// on as not connected.
				updateWifiStatus(currentSsid != null);
			}
		}
	}

	private void initViews(View rootView) {
		ssidText = (TextView) rootView.findViewById(R.id.tvWifiName);
		passwordEdit = (EditText) rootView.findViewById(R.id.etPassWord);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Resetting the typeface keeps the default font, which the password input type would
		// otherwise switch to monospace.
		passwordEdit.setTypeface(Typeface.DEFAULT);
		clearPwdButton = (ImageView) rootView.findViewById(R.id.ivPwdClear);
		saveButton = (TextView) rootView.findViewById(R.id.tvSave);
		wifiErrorText = (TextView) rootView.findViewById(R.id.tvWifiError);
		pwdErrorText = (TextView) rootView.findViewById(R.id.tvPwdError);
		if (!isWifi) {
			passwordEdit.setHint(R.string.live_net_ap_pwd_hint);
			((TextView)rootView.findViewById(R.id.title)).setText(R.string.live_net_ap_into);
			((ImageView)rootView.findViewById(R.id.ivSsid)).setImageResource(R.drawable.live_hotspot);
			((TextView) rootView.findViewById(R.id.tvChoose)).setText(R.string.live_create_wifi_hot_spot_open);
			((TextView)rootView.findViewById(R.id.tvHint)).setText(R.string.live_net_ap_hint);
		}

		// In edit mode the passed values are shown with the cursor at the end, and the settings
		// shortcut is hidden because the network is not picked live.
		if (isEdit) {
			ssidText.setText(wifiSsid);
			passwordEdit.setText(wifiPwd);
			passwordEdit.setSelection(passwordEdit.getText().toString().length());
			rootView.findViewById(R.id.tvChoose).setVisibility(View.GONE);
			if (!TextUtils.isEmpty(wifiPwd)) {
				clearPwdButton.setVisibility(View.VISIBLE);
			}
		}

		rootView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isEdit) {
					// The cancel event is recorded only for new entries, not edits.
					StatisticsFacade.onResult(getActivity(), "LiveNetworkEvent", "cancel");
				}
				dismissAllowingStateLoss();
			}
		});

		clearPwdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordEdit.setText("");
			}
		});

		rootView.findViewById(R.id.tvChoose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				StatisticsFacade.onResult(getActivity(), "LiveNetworkEvent", "setting");
				if (isWifi) {
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
				else {
					// For a hotspot, opens the tethering screen of the system settings app by
					// explicit component name.
					Intent intent = new Intent("/");
					ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
					intent.setComponent(cn);
					intent.setAction("android.intent.action.VIEW");
					startActivity(intent);
				}
			}
		});

		rootView.findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password is read only at save time; an empty password passes the check.
				wifiPwd = passwordEdit.getText().toString();
				if (!isValidPassword(wifiPwd)) {
					pwdErrorText.setVisibility(View.VISIBLE);
					pwdErrorText.setText(R.string.password_contain_chinese);
				}
				else {
					WifiInfo2 wifiInfo = new WifiInfo2(wifiMac);
					wifiInfo.setWifiName(wifiSsid);
					wifiInfo.setWifiPassword(wifiPwd);
					// Type 0 marks a station network and 1 marks a hotspot.
					wifiInfo.setWifiType(isWifi ? 0 : 1);
					// The entry is stored before the listener is told and the sheet is dismissed.
					LiveWifiManager.getInstance().saveWifiInfo(wifiInfo);

					if (listener != null) {
						listener.onWifiSaved(wifiInfo);
					}

					dismissAllowingStateLoss();
				}
			}
		});

		((CheckBox) rootView.findViewById(R.id.cbPasswordEye)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				else {
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// After either toggle, the default font is re-applied and the cursor returns to
				// the end of the text.
				passwordEdit.setTypeface(Typeface.DEFAULT);
				passwordEdit.setSelection(passwordEdit.getText().toString().length());
			}
		});

		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null && s.length() > 0) {
					clearPwdButton.setVisibility(View.VISIBLE);
				}
				else{
					clearPwdButton.setVisibility(View.INVISIBLE);
				}
				// Any edit hides the error left by a previous failed save.
				pwdErrorText.setVisibility(View.GONE);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		rootView.findViewById(R.id.dlg_empty_area_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
	}

	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
	}

	private void updateWifiStatus(final boolean isConnected) {
		// Posts the update to the UI thread, so it can be called from LiveWifiManager callbacks as
		// well as from onResume.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isWifi) {
					updateStaWifiInfo(isConnected);
				} else {
					updateApStatus();
				}
			}
		});
	}

	private void updateStaWifiInfo(boolean isConnected) {
		AppLogger.logDebug("updateWifiInfo------>>>>>>" + isConnected);
		// Checks run in order, first isConnectedToOtherWifi and then Chinese text in the SSID.
		// Only the first failure is shown, and it disables Save.
		if (isConnected) {
			String currentSsid = WifiUtils.getWifiSsid(getActivity());
			wifiMac = WifiUtils.getWifiBssid(getActivity());
			if (!WifiUtils.isConnectedToOtherWifi(getActivity())) {
				wifiErrorText.setVisibility(View.VISIBLE);
				wifiErrorText.setText(R.string.live_net_wifi_unavailable_to_net);
				setSaveEnabled(false);
			}
			else if (!isValidSsid(currentSsid)) {
				wifiErrorText.setVisibility(View.VISIBLE);
				wifiErrorText.setText(R.string.live_net_ssid_chinease);
				setSaveEnabled(false);
			}
			else {
				wifiErrorText.setVisibility(View.GONE);
				setSaveEnabled(true);
			}

			if (currentSsid != null) {
				wifiSsid = currentSsid.replace("\"", "");
				ssidText.setText(wifiSsid);
				fillSavedPassword(wifiSsid);

				// security type 0: open network without password
				if (WifiUtils.getCurrentSecurityType(getActivity()) == 0) {
					wifiErrorText.setVisibility(View.VISIBLE);
					wifiErrorText.setText(R.string.live_wifi_un_encrypted);
				}
			}
		}
		else {
			// When disconnected, both fields are cleared, the hint is shown and Save is disabled.
			ssidText.setText("");
			passwordEdit.setText("");
			wifiErrorText.setVisibility(View.VISIBLE);
			wifiErrorText.setText(R.string.live_create_wifi_unconnected_hint_text);
			setSaveEnabled(false);
		}
	}

	private void updateApStatus() {
		boolean isOpened = WifiUtils.isWifiApEnabled(getActivity());
		if (isOpened){
			String sSsid = WifiUtils.getWifiApSsid(getActivity());
			// For a hotspot, the value stored as the MAC comes from getWifiApIdentifier.
			wifiMac = WifiUtils.getWifiApIdentifier(getActivity());

			if (!isValidSsid(sSsid)) {
				wifiErrorText.setVisibility(View.VISIBLE);
				wifiErrorText.setText(R.string.live_net_ssid_chinease);
				setSaveEnabled(false);
			}
			else {
				wifiErrorText.setVisibility(View.GONE);
				setSaveEnabled(true);
			}

			if (sSsid != null) {
				wifiSsid = sSsid.replace("\"", "");
				ssidText.setText(wifiSsid);
				fillSavedPassword(wifiSsid);
			}
		}
		else {
			ssidText.setText("");
			passwordEdit.setText("");
			wifiErrorText.setVisibility(View.VISIBLE);
			wifiErrorText.setText(R.string.live_net_ap_unopened);
			setSaveEnabled(false);
		}
	}

	private void setSaveEnabled(final boolean enabled) {
		// Does nothing when the fragment is no longer attached to an activity.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					saveButton.setEnabled(enabled);
				}
			});
		}
	}

	private LiveWifiManager.LiveWifiListener wifiListener = new LiveWifiManager.LiveWifiListener() {
		@Override
		public void onWifiListChanged(List<LiveWifiInfo> wifiList) {

		}

		@Override
		public void onConnectionChanged(boolean isConnected) {
			updateWifiStatus(isConnected);
		}
	};

	private void fillSavedPassword(final String savedSsid) {
		// The lookup uses the quote-stripped SSID and runs on the calling thread; only the field
		// update is posted. With no stored entry, the field is cleared.
		final LiveWifiInfo wifiInfo = LiveWifiManager.getInstance().getWifiInfo(savedSsid);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (wifiInfo != null) {
					passwordEdit.setText(wifiInfo.password);
					passwordEdit.setSelection(passwordEdit.getText().toString().length());
				}
				else {
					passwordEdit.setText("");
				}
			}
		});
	}

	private boolean isValidSsid(String ssid) {
		// Both validators reject any text that ChineseTextChecker reports as containing Chinese.
		return !ChineseTextChecker.containsChinese(ssid);
	}

	private boolean isValidPassword(String password) {
		return !ChineseTextChecker.containsChinese(password);
	}

	public interface OnWifiSavedListener {
		void onWifiSaved(WifiInfo2 wifiInfo);
	}
}
