/*
 * Shows a bottom-anchored dialog listing Bluetooth devices by name in a RecyclerView and reports
 * the tapped device or a cancel through OnDeviceSelectListener. onCreate applies the dialog style,
 * and onCreateView pins the window to the bottom at full width, builds the list and wires the
 * cancel button to notify and then dismiss. setDevices swaps the list reference and refreshes only
 * once the adapter exists; until then initViews keeps the supplied list and creates an empty one
 * only when none was set. The adapter reserves view type 0 for a header at position 0 and shifts
 * device indexes by one when that header is present.
 */
package com.briralin.camera.ui.live.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.ui.community.animator.ListItemAnimator;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import java.util.ArrayList;
import java.util.List;

public class LiveBleListFragment extends DimPanelFragment {
    private LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    /**
     * Held by reference: the adapter reads this field directly on every count and bind.
     */
    public List<BluetoothDevice> devices;
    private DeviceAdapter adapter;
    private OnDeviceSelectListener listener;
    public void setListener(OnDeviceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_live_ble_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.BottomDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The dialog window exists once the base view is created. Clearing the decor padding and
        // setting BOTTOM gravity with MATCH_PARENT width makes the panel span the screen edge to
        // edge at the bottom.
        Window window = getDialog().getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.gravity = Gravity.BOTTOM;
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attr);

        initViews(contentView);

        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                // dismissAllowingStateLoss lets the dialog close even after the host's state has
                // been saved.
                dismissAllowingStateLoss();
            }
        });
        return contentView;
    }

    private void initViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setHasFixedSize(true);

        // Keeps a list passed through setDevices before the view was built, and creates an empty
        // list only when none was given.
        if (devices == null) {
            devices = new ArrayList<>();
        }
        // The adapter is created and attached once. Because it reads devices through the fragment
        // field, a later setDevices needs only a refresh, not a new adapter.
        if (adapter == null) {
            adapter = new DeviceAdapter(getActivity());
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it appear after the next
     * notifyDataSetChanged. Before initViews runs, the adapter is null and only the reference is
     * kept.
     */
    public void setDevices(List<BluetoothDevice> devices) {
        this.devices = devices;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public interface OnDeviceSelectListener {
        void onDeviceSelected(BluetoothDevice device);
        void onCancel();
    }

    private class DeviceAdapter extends RecyclerView.Adapter 
	{
        private View headerView = null;
        private Activity activity;
        DeviceViewHolder lastHolder;

        public DeviceAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is used only when a header view exists and the row is the first. Every other
            // row is type 1, including position 0 when there is no header.
            return (headerView != null && position == 0) ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public DeviceViewHolder createHolder(ViewGroup parent, int viewType) {
            DeviceViewHolder holder;
            if (headerView != null && viewType == 0) {
                holder = new DeviceViewHolder(headerView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.live_ble_list_item, parent, false);
                holder = new DeviceViewHolder(itemView);
                // Records the most recently inflated device row holder; header holders are not
                // recorded.
                lastHolder = holder;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindDevice((DeviceViewHolder) holder, position);
        }

        public void bindDevice(DeviceViewHolder holder, int position) {
            if(getItemViewType(position) != 0) {
                // The index comes from the holder's layout position, minus one when a header
                // occupies row 0. For example, with a header, layout position 3 reads devices
                // index 2.
                final int newPosition = getDevicePosition(holder);
                final BluetoothDevice device = devices.get(newPosition);
                if (holder instanceof DeviceViewHolder) {
                    DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
                    viewHolder.nameText.setText(device.getName());
                    // The listener captures the device bound now, so rebinding a recycled holder
                    // replaces it with the new row's device.
                    viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onDeviceSelected(device);
                            }
                        }
                    });
                }
            }
        }

        public int getDevicePosition(DeviceViewHolder holder) {
            int position = holder.getLayoutPosition() ;
            return headerView != null ? position - 1 : position;
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder{
            public TextView nameText;
            public LinearLayout itemLayout;
            public DeviceViewHolder(View itemView) {
                super(itemView);
                // Header holders skip these lookups and leave nameText and itemLayout null.
                // bindDevice never reaches them, because it skips type 0.
                if (itemView != headerView) {
                    itemLayout = (LinearLayout) itemView.findViewById(R.id.item);
                    nameText = (TextView) itemView.findViewById(R.id.tvSsid);
                }
            }
        }

    }


}
