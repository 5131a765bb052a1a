/*
 * Lets the user pick a live-stream resolution and a quality level from two lists, storing each
 * chosen index in ProfilePrefs as soon as a row is tapped, so leaving the screen needs no extra
 * save. One private adapter class backs both lists. Quality rows get a suffix from a string array
 * that LiveOptions.resolveOption picks for the current resolution index, so a resolution tap
 * refreshes the quality list too.
 */
package com.briralin.camera.ui.live.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.ui.live.module.LiveOptions;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

import java.util.ArrayList;
import java.util.Arrays;

public class LiveQualityActivity extends BaseActivity {

    private ArrayList<String> resolutionNames;
    private ArrayList<String> qualityNames;
    private OptionAdapter resolutionAdapter;
    private OptionAdapter qualityAdapter;

    /**
     * Shared by both click listeners, because the quality suffixes depend on resolutionIndex.
     */
    private int resolutionIndex;
    private int qualityIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_quality);

        CustomTitleBar titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onRightClick() {
            }

            @Override
            public void onMiddleClick() {
            }

            @Override
            public void onLeftClick() {
                onBackPressed();
            }
        });

        // With nothing saved, index 1 (the second entry) is selected in each list.
        resolutionIndex = ProfilePrefs.getInstance().getIntWithDefault("live_last_resolution", 1);
        qualityIndex = ProfilePrefs.getInstance().getIntWithDefault("live_last_quality", 1);

        resolutionNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(LiveOptions.getResolutionArrayId())));
        qualityNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(LiveOptions.getQualityArrayId())));
        ListView resolutionListView = (ListView) findViewById(R.id.relistView);
        resolutionAdapter = new OptionAdapter();
        resolutionListView.setAdapter(resolutionAdapter);
        // setSelection only scrolls to the saved row; the check mark comes from setOptions.
        resolutionListView.setSelection(resolutionIndex);
        resolutionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                resolutionIndex = position;
                ProfilePrefs.getInstance().putInt("live_last_resolution", resolutionIndex);
                // The resolution list is redrawn with its new check mark, and the quality list
                // gets suffixes for the new resolution while keeping its own selection.
                resolutionAdapter.setOptions(resolutionIndex, resolutionNames, null);
                qualityAdapter.setOptions(qualityIndex, qualityNames,
                        new ArrayList<String>(Arrays.asList(getResources().getStringArray(LiveOptions.resolveOption(LiveQualityActivity.this, resolutionIndex)))));
            }
        });
        // Resolution rows carry no suffix (null descriptions).
        resolutionAdapter.setOptions(resolutionIndex, resolutionNames, null);

        ListView qualityListView = (ListView) findViewById(R.id.brlistView);
        qualityAdapter = new OptionAdapter();
        qualityListView.setAdapter(qualityAdapter);
        qualityListView.setSelection(qualityIndex);
        qualityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                qualityIndex = position;
                ProfilePrefs.getInstance().putInt("live_last_quality", qualityIndex);

                qualityAdapter.setOptions(qualityIndex, qualityNames,
                        new ArrayList<String>(Arrays.asList(getResources().getStringArray(LiveOptions.resolveOption(LiveQualityActivity.this, resolutionIndex)))));
            }
        });
        // The listener at 514 can use qualityAdapter, since it is assigned at 527 before any tap
        // can arrive.
        qualityAdapter.setOptions(qualityIndex, qualityNames,
                new ArrayList<String>(Arrays.asList(getResources().getStringArray(LiveOptions.resolveOption(LiveQualityActivity.this, resolutionIndex)))));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private class OptionAdapter extends BaseAdapter {
        private ArrayList<String> labels;
        private ArrayList<String> descriptions = null;
        private int selectedIndex;

        /**
         * The lists are kept by reference. When desc is given, it must have at least as many
         * entries as names, since getView indexes it by position.
         */
        public void setOptions(int selected, ArrayList<String> names, ArrayList<String> desc) {
            selectedIndex = selected;
            labels = names;
            descriptions = desc;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before setOptions runs, labels is null, so the list shows no rows.
            return labels == null ? 0 : labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each recycled row keeps its view lookups in a ViewHolder stored as the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(LiveQualityActivity.this, R.layout.setting_value_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.ivRight);
                holder.divider = convertView.findViewById(R.id.setting_item_divider);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The row text is the name followed directly by its suffix, e.g. name "A" with suffix
            // "B" shows "AB".
            String optionLabel = labels.get(position) + (descriptions == null ? "" : descriptions.get(position));
            holder.nameText.setText(optionLabel);
            if (position == selectedIndex) {
                holder.checkIcon.setImageResource(R.drawable.radio_chk);
            } else {
                holder.checkIcon.setImageResource(R.drawable.radio_nor);
            }

            // The last row hides its divider.
            if (position == getCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView nameText;
            public ImageView checkIcon;
            public View divider;
        }
    }
}
