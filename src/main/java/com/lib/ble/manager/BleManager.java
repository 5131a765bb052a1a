/*
 * Holds one process-wide GATT link to a camera. connect opens it; the callback then discovers the
 * service, turns on notifications, marks the link ready and opens a session with op 9. send queues
 * outgoing commands to BleSendMessageService, and handleOperation builds and writes the JSON.
 * Replies arrive in onNotification, which updates the live state, may queue the next step (9 → 7 →
 * 2) and posts the result to the listeners. The flags connected and closeAfterWrite are shared
 * between caller threads and GATT callback threads, and init must run before anything connects or
 * sends.
 */
package com.lib.ble.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BLE link to the camera for live streaming. Commands are JSON objects {"op":N,...} written to
 * the camera's command characteristic; the camera answers on its notify characteristic with
 * {"op":N,"rVal":M,"msg":"..."}. Results reach the BleCallbacks on the main thread as
 * (operation, rVal, msg).
 * <p>
 * Operations: 1 connect, 2 Wi-Fi credentials, 3 live parameters, 4 start push, 5 stop push,
 * 7 live state, 9 session, 10 heartbeat, 11 session (second app), 12 battery. rVal 100 means the
 * command could not be sent, 102 that the link was lost.
 */
public class BleManager {

    /**
     * 16-bit UUIDs 0xff10, 0xff11 and 0xff12 placed in the Bluetooth base UUID. Without the notify
     * characteristic the link reports rVal 101; without the command characteristic every command
     * reports 100.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    private static final int REQUEST_ENABLE_BLUETOOTH = 1000;
    private static final String TAG = "BleManager";

    private static BleManager instance;

    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Written from GATT callback threads and read by callers, hence volatile. It is true only
     * between onLinkReady and the next closeGatt or disconnect callback.
     */
    private volatile boolean connected = false;
    /**
     * Armed by disconnect while streaming, so that the stop command's write completion, or its
     * failure, closes the link.
     */
    private volatile boolean closeAfterWrite = false;
    /**
     * The standard Client Characteristic Configuration descriptor; it is written so the camera may
     * push notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private String deviceAddress = "";
    private String cameraName = "";
    private boolean living = false;
    /**
     * Wall-clock millis at which the live is taken to have started, back-dated from the camera's
     * reported seconds; 0 when unknown.
     */
    private long liveStartTime = 0;
    private boolean firmwareOutdated = false;
    private LiveConfig liveConfig = new LiveConfig();
    /**
     * Copy-on-write, so a listener can add or remove itself during a dispatch without disturbing
     * the loop.
     */
    private final List<BleCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Results are posted here so listeners run on the main thread, not on the GATT callback
     * threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lazily creates the single instance under the class lock; init still has to be called on it.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context so the singleton does not hold an activity. Without a
        // Bluetooth service, adapter stays null, scanning does nothing and connect returns false.
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
    }

    // ===========================
    // connection
    // ===========================

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** The result comes back to the activity under request code 1000. */
    public void enableBluetooth(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    public void startScan(BluetoothAdapter.LeScanCallback callback) {
        if (adapter == null) return;
        // Kept because stopLeScan needs the same callback object.
        scanCallback = callback;
        adapter.startLeScan(callback);
    }

    public void stopScan() {
        if (adapter != null && scanCallback != null) {
            adapter.stopLeScan(scanCallback);
        }
        scanCallback = null;
    }

    public synchronized boolean connect(String mac) {
        // Rejects a missing adapter or a malformed address before the current link is touched.
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        // Any earlier link is closed first, so the field holds one link at a time and old
        // callbacks do not mix with the new one.
        closeGatt();
        deviceAddress = mac;
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        BleConfigurer.log(TAG, "connect " + mac);
        // autoConnect false asks for a direct connection. The return value only says a GATT client
        // was created; the outcome arrives later as onConnected or as a result for op 1.
        gatt = device.connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Ends the link; a camera that is streaming is told to stop first. */
    public void disconnect() {
        BleConfigurer.log(TAG, "disconnect");
        // While streaming, op 5 is written right here on the caller's thread. The link then closes
        // in onCharacteristicWrite once the command has gone out, or in handleOperation if it
        // could not be written.
        if (living && connected) {
            living = false;
            closeAfterWrite = true;
            handleOperation(5);
            return;
        }
        living = false;
        closeGatt();
    }

    private synchronized void closeGatt() {
        // Cleared here so a pending close request never carries over to the next link. connected
        // goes false before disconnect, so a disconnect callback for this link reports no rVal
        // 102.
        closeAfterWrite = false;
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public void setDeviceAddress(String address) {
        deviceAddress = address == null ? "" : address;
    }

    /** Ends the link and forgets the live state, ready for a new setup. */
    public void reset() {
        stopScan();
        closeGatt();
        living = false;
        liveStartTime = 0;
    }

    /** Drops the link; the listeners stay registered. */
    public void release() {
        stopScan();
        closeGatt();
    }

    /**
     * Also drops every listener and the live settings, so the next setup starts from a fresh
     * LiveConfig.
     */
    public void destroy() {
        reset();
        listeners.clear();
        liveConfig = new LiveConfig();
    }

    // ===========================
    // state
    // ===========================

    public boolean isLiving() {
        return living;
    }

    public String getCameraName() {
        return cameraName;
    }

    /** Seconds the camera has been live. */
    public long getLastingTime() {
        // Example: op 7 reported msg "90", so liveStartTime is now minus 90 000 ms, and five
        // seconds later this returns 95. Integer division drops the partial second.
        return living && liveStartTime > 0 ? (System.currentTimeMillis() - liveStartTime) / 1000 : 0;
    }

    public void setFirmwareOutdated(boolean outdated) {
        firmwareOutdated = outdated;
    }

    public LiveConfig getLiveConfig() {
        return liveConfig;
    }

    /** The stream size: the configured width on a 2:1 panorama. */
    public Size getLiveResolution() {
        // Example: resolution index 1 maps to 1280, giving 1280×640.
        int width = liveConfig.getResolution();
        return new Size(width, width / 2);
    }

    /** The camera took the live parameters (op 3): start pushing. */
    public void onLiveServiceReady() {
        // Goes through the service like the other commands; the camera's answer comes back as a
        // result for op 4.
        send(4);
    }

    // ===========================
    // listeners
    // ===========================

    public void addListener(BleCallback callback) {
        // Duplicates, judged by equals, are ignored so one listener does not hear each result
        // twice.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public void removeListener(BleCallback callback) {
        listeners.remove(callback);
    }

    // ===========================
    // commands
    // ===========================

    /** Queues an operation: BleSendMessageService writes it on its worker thread. */
    private void send(int operation) {
        // Needs init to have set context; only the operation number travels in the intent.
        Intent intent = new Intent(context, BleSendMessageService.class);
        intent.putExtra("operation", operation);
        context.startService(intent);
    }

    /** Builds and writes the command of one operation; a failed write reports rVal 100. */
    public void handleOperation(int operation) {
        JSONObject command = new JSONObject();
        try {
            // op is put first. A JSONException below is only logged, and whatever was built so far
            // is still sent.
            command.put("op", operation);
            switch (operation) {
                case 2:
                    command.put("ssid", liveConfig.wifiSsid);
                    command.put("password", liveConfig.wifiPassword);
                    break;
                // Live parameters: the push URL, the width from getResolution rather than the
                // index, the quality index and the firmware flag.
                case 3:
                    command.put("url", liveConfig.rtmpUrl);
                    command.put("resolution", liveConfig.getResolution());
                    command.put("quality", liveConfig.quality);
                    command.put("outdated", firmwareOutdated);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            BleConfigurer.log(TAG, "command " + operation + " : " + e.getMessage());
        }
        // Copied once so that a closeGatt on another thread cannot null the field between the
        // check and the write.
        BluetoothGatt current = gatt;
        // No link, a link that is not yet ready, or a camera without the command characteristic
        // all end as an unwritten command.
        BluetoothGattService service = current != null && connected ? current.getService(SERVICE_UUID) : null;
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(COMMAND_UUID) : null;
        boolean written = false;
        if (characteristic != null) {
            characteristic.setValue(command.toString().getBytes(Charset.forName("UTF-8")));
            // Returns false when the stack refuses the write, for example while another GATT
            // operation is still outstanding.
            written = current.writeCharacteristic(characteristic);
        }
        BleConfigurer.log(TAG, "send " + command + (written ? "" : " failed"));
        // A successful write reports nothing here; the answer arrives later through
        // onNotification.
        if (!written) {
            // No write means no onCharacteristicWrite, so a close requested by disconnect has to
            // happen now.
            if (operation == 5 && closeAfterWrite) closeGatt();
            notifyResult(operation, 100, "");
        }
    }

    private void onNotification(String text) {
        int operation;
        int rVal;
        String msg;
        try {
            // Text that is not JSON, or lacks an integer op or rVal, is logged and reaches no
            // listener; msg defaults to empty.
            JSONObject json = new JSONObject(text);
            operation = json.getInt("op");
            rVal = json.getInt("rVal");
            msg = json.optString("msg", "");
        } catch (JSONException e) {
            BleConfigurer.log(TAG, "bad notification " + text);
            return;
        }
        BleConfigurer.log(TAG, "notification op " + operation + " rVal " + rVal + " msg " + msg);
        // State changes before notifyResult, so listeners already see the new isLiving and lasting
        // time.
        switch (operation) {
            case 9:
                // Session open: ask whether the camera is already live.
                if (rVal == 0) send(7);
                break;
            case 7:
                if (rVal == 0) {
                    living = true;
                    // Non-numeric msg counts from now. Example: msg "120" back-dates the start by
                    // 120 000 ms.
                    long seconds = msg.matches("\\d+") ? Long.parseLong(msg) : 0;
                    liveStartTime = System.currentTimeMillis() - seconds * 1000;
                } else if (rVal != 100) {
                    living = false;
                    send(2);
                }
                break;
            case 4:
            case 5:
                // Push start/stop answers: 11 marks streaming and restarts the clock, 14 marks it
                // stopped, and other values leave the state alone.
                if (rVal == 11) {
                    living = true;
                    liveStartTime = System.currentTimeMillis();
                } else if (rVal == 14) {
                    living = false;
                }
                break;
            default:
                break;
        }
        notifyResult(operation, rVal, msg);
    }

    private void notifyResult(final int operation, final int rVal, final String msg) {
        // Each result is posted on its own. The listener list is read when the post runs, so a
        // listener removed in between is skipped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BleCallback listener : listeners) {
                    listener.onCommandResult(operation, rVal, msg);
                }
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Connected at the radio level only; connected stays false until notifications are on,
            // so commands wait for onLinkReady.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only a link that had become ready reports 102. A drop during setup, or after
                // closeGatt cleared the flag, sends nothing here.
                boolean wasConnected = connected;
                connected = false;
                if (wasConnected) {
                    notifyResult(1, 102, "");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = service != null ? service.getCharacteristic(NOTIFY_UUID) : null;
            // Failed discovery or a missing notify characteristic reports rVal 101 for op 1, and
            // the link never becomes ready.
            if (status != BluetoothGatt.GATT_SUCCESS || notify == null) {
                notifyResult(1, 101, "");
                return;
            }
            // Turns on local delivery; the camera sends only once the CCCD below is written.
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // When the descriptor write starts, readiness waits for onDescriptorWrite. Without
                // a CCCD, or if the write cannot start, the link is declared ready right away.
                if (g.writeDescriptor(cccd)) return;
            }
            onLinkReady(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only the CCCD write matters for setup; other descriptor writes are ignored.
            if (!CCCD_UUID.equals(descriptor.getUuid())) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                notifyResult(1, 101, "");
                return;
            }
            onLinkReady(g);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // While closeAfterWrite is set, any completed write closes the link; disconnect arms
            // it for the stop command.
            if (closeAfterWrite) closeGatt();
        }

        private void onLinkReady(BluetoothGatt g) {
            // Set before send(9) because handleOperation refuses to write while connected is
            // false.
            connected = true;
            final String address = g.getDevice().getAddress();
            String name = g.getDevice().getName();
            // A device with no name shows its address instead.
            cameraName = name != null ? name : address;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BleCallback listener : listeners) {
                        listener.onConnected(address);
                    }
                }
            });
            // Opens the session; a reply of op 9 with rVal 0 leads on to the live-state query, op
            // 7.
            send(9);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                onNotification(new String(characteristic.getValue(), Charset.forName("UTF-8")));
            }
        }
    };

    /** What the live is set up with; the screens fill it in before the camera gets it. */
    public static class LiveConfig {
        private static final int[] WIDTHS = {768, 1280, 2048};

        public String description = "";
        public int platform;
        public String wifiId = "";
        public String wifiSsid = "";
        public String wifiPassword = "";
        public int resolution = 1;
        public int quality = 1;
        public String streamId = "";
        private String rtmpUrl = "";

        /** The stream width of the chosen resolution index. */
        public int getResolution() {
            // Out-of-range indexes clamp: -1 gives 768 and 5 gives 2048.
            return WIDTHS[Math.max(0, Math.min(resolution, WIDTHS.length - 1))];
        }

        public void setRtmpUrl(String url) {
            rtmpUrl = url;
        }

        /** The push URL of the created live: it goes to the camera with the live parameters. */
        public void setLiveUrl(String url) {
            rtmpUrl = url;
            // Storing the URL also sends op 3 through the singleton, so init must already have
            // run.
            getInstance().send(3);
        }
    }

    /**
     * Empty defaults, so a listener overrides only the calls it needs.
     */
    public static abstract class BleCallback {
        public void onConnected(String address) {
        }

        public void onCommandResult(int operation, int rVal, String msg) {
        }
    }
}
