/*
 * Lists places around the device and lets the user pick one, returning the pick's name, latitude
 * and longitude as RESULT_OK extras. startLocation registers this activity, as the d callback,
 * with the e instance, and stopLocation passes it back. Each callback with error 0 rebuilds four
 * parallel lists, in which index i describes one row, and hands names and addresses to the
 * adapter. A row click reads the other two lists at the same index.
 */
package com.briralin.camera.ui.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tencent.b.a.c;
import com.tencent.b.a.d;
import com.tencent.b.a.e;
import com.tencent.b.a.g;
import com.tencent.b.a.i;
import com.briralin.camera.R;
import com.briralin.camera.ui.camera.connect.adapter.LayoutBaseAdapter;
import com.briralin.camera.ui.main.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Location Around Activity
 */
public class LocationAroundActivity extends BaseActivity implements d {
    private e locationManager;

    private ListView listView;

    LocationResultAdapter adapter;
    /**
     * Parallel lists that addLocation keeps the same length. The adapter holds these same list
     * objects, so they are cleared and refilled in place rather than replaced.
     */
    private List<String> names = new ArrayList<>();
    private List<String> addresses = new ArrayList<>();
    private List<String> latitudes = new ArrayList<>();
    private List<String> longitudes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_around);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new LocationResultAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the same index from the parallel lists; the address is not returned.
                String name = names.get(position);
                String latitude = latitudes.get(position);
                String longitude = longitudes.get(position);
                Intent intent = new Intent();
                intent.putExtra("location", name);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                setResult(RESULT_OK, intent);
                // onBackPressed calls stopLocation and then finish, so the result set just above
                // goes back to the caller.
                onBackPressed();
            }
        });

        locationManager = e.a((Context) this);
        locationManager.a(1);
        startLocation(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocation(null);
    }

    /**
     * stop location
     */
    public void stopLocation(View view) {
        locationManager.a((d) this);
    }

    /**
     * start location
     */
    public void startLocation(View view) {
        g option = g.a().a(5000L)
                .a(4);

        locationManager.a(option, this);
    }

    @Override
    public void a(c loc, int error, String msg) {
        // A non-zero error leaves the current list unchanged.
        if (error != 0) {
            return;
        }
        showLocations(loc);
    }

    /**
     * show location
     */
    private void showLocations(c loc) {
        // All four lists are cleared together so their indexes stay aligned.
        names.clear();
        addresses.clear();
        latitudes.clear();
        longitudes.clear();

        String lat = String.valueOf(loc.b());
        String log = String.valueOf(loc.c());

        // The first row and the seven rows after the POIs use the c result's own coordinates with
        // an empty address, so the adapter shows them as single-line rows. With 3 POIs the list
        // has 11 rows: index 0, POIs at 1 to 3, and the rest at 4 to 10.
        addLocation(loc.g(), "", lat, log);

        for (i poi : loc.m()) {
            // POI rows carry their own address and coordinates, so they use the two-line layout.
            addLocation(poi.a(), poi.b(), String.valueOf(poi.e()), String.valueOf(poi.f()));
        }

        // 汇聚结果
        addLocation(loc.l(), "", lat, log);
        addLocation(loc.k(), "", lat, log);
        addLocation(loc.j(), "", lat, log);
        addLocation(loc.i(), "", lat, log);
        addLocation(loc.h(), "", lat, log);
        addLocation(loc.f(), "", lat, log);
        addLocation(loc.e(), "", lat, log);

        // Only names and addresses go to the adapter; the coordinates stay in the activity for the
        // click handler.
        adapter.setData(names, addresses);
        adapter.notifyDataSetChanged();
    }

    /**
     * add location info
     */
    private void addLocation(String str, String address, String lat, String log) {
        // Appends to all four lists at once, so index i describes the same row in each.
        names.add(str);
        addresses.add(address);
        latitudes.add(lat);
        longitudes.add(log);
    }

    @Override
    public void onBackPressed() {
        stopLocation(null);
        finish();
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        // stopLocation here and startLocation in onResume tie the registration to the time the
        // activity is in the foreground.
        super.onPause();
        stopLocation(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocation(null);
    }

    private class LocationResultAdapter extends LayoutBaseAdapter {
        private List<String> displayNames = new ArrayList<String>();
        private List<String> displayAddresses = new ArrayList<String>();

        public LocationResultAdapter() {
            super(R.layout.location_result_item);
        }

        @Override
        public int getCount() {
            return displayNames.size();
        }

        /**
         * Stores references to the caller's lists rather than copies, so later changes to them
         * appear after notifyDataSetChanged.
         */
        public void setData(List<String> names, List<String> addresses) {
            displayNames = names;
            displayAddresses = addresses;
        }

        @Override
        public Object getItem(int position) {
            return displayNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and tagged with its holder once; recycled rows take their
            // holder back from the tag.
            if (null == convertView) {
                convertView = View.inflate(LocationAroundActivity.this, layoutId, null);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name = displayNames.get(position);
            String address = displayAddresses.get(position);

            // Rows whose address is empty or null use the single-line list_item text; the others
            // show the name and address layout.
            if (TextUtils.isEmpty(address)) {
                holder.findRelativeLayout(R.id.llLocation1).setVisibility(View.GONE);
                holder.findTextView(R.id.list_item).setVisibility(View.VISIBLE);
                holder.findTextView(R.id.list_item).setText(name);
            } else {
                holder.findRelativeLayout(R.id.llLocation1).setVisibility(View.VISIBLE);
                holder.findTextView(R.id.list_item).setVisibility(View.GONE);
                holder.findTextView(R.id.tvName).setText(name);
                holder.findTextView(R.id.tvAddress).setText(address);
            }
            return holder.getRootView();
        }
    }

}
