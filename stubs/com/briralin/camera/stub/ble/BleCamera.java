// Stand-in for the camera's Bluetooth LE side during live streaming (a device, which can't be had
// here). It sits between the phone's BluetoothGatt and the app's BluetoothGattCallback (BleManager's):
// every command the app writes ({"op":N,...} on BleManager.COMMAND_UUID) reaches onCharacteristicWrite,
// and the camera answers on BleManager.NOTIFY_UUID with {"op":N,"rVal":M,"msg":"..."} as the live
// screens read them:
//   op 9 session: 0;  op 7 state: 0 with the seconds live when streaming, else 1;
//   op 2 Wi-Fi: 0 (joining), then 1 with the camera's address when the network is one it can see and
//   the password is right, 2 when the password is wrong, 4 when it sees no such network;
//   op 3 live parameters: 0, keeping its push URL, resolution (width) and quality, or -5 without a
//   push URL, -1 without a resolution;  op 4 push: 13 (server error) before op 3 was taken, else 15
//   (pushing), 16 with the bitrate in kbit/s (width x (quality + 1)), 11 (pushed), then its battery
//   (op 12: 1 with the level); op 5 stop: 14;  op 12 battery: 1 with the level.
// Hook it in where the host allows it (Robolectric: ShadowBluetoothGatt.setGattCallback), with
// service() among the gatt's discoverable services.
package com.briralin.camera.stub.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.lib.ble.manager.BleManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleCamera extends BluetoothGattCallback {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final BluetoothGattCallback app;
    private final Map<String, String> networks;
    private final String address;
    private final BluetoothGattService service;
    private boolean streaming = false;
    private JSONObject live;
    private long streamStart;
    private int battery = 80;
    private final List<String> commands = new ArrayList<>();

    /** networks: the Wi-Fi networks the camera can see, SSID to password; address: its IP on them. */
    public BleCamera(BluetoothGattCallback app, Map<String, String> networks, String address) {
        this.app = app;
        this.networks = networks;
        this.address = address;
        service = new BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Like any BLE peripheral, it notifies only once the app has written ENABLE to this descriptor.
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
    }

    public BluetoothGattService service() {
        return service;
    }

    /** The commands received so far, as written. */
    public List<String> commands() {
        return commands;
    }

    public boolean isStreaming() {
        return streaming;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        app.onCharacteristicWrite(gatt, characteristic, status);
        if (!BleManager.COMMAND_UUID.equals(characteristic.getUuid())) return;
        String text = new String(characteristic.getValue(), Charset.forName("UTF-8"));
        commands.add(text);
        try {
            answer(gatt, new JSONObject(text));
        } catch (JSONException e) {
            reply(gatt, -1, 100, "");
        }
    }

    private void answer(BluetoothGatt gatt, JSONObject command) {
        int op = command.optInt("op", -1);
        switch (op) {
            case 9:
                reply(gatt, 9, 0, "");
                break;
            case 7:
                if (streaming) reply(gatt, 7, 0, String.valueOf((System.currentTimeMillis() - streamStart) / 1000));
                else reply(gatt, 7, 1, "");
                break;
            case 2: {
                reply(gatt, 2, 0, "");
                String ssid = command.optString("ssid");
                if (!networks.containsKey(ssid)) reply(gatt, 2, 4, "");
                else if (!networks.get(ssid).equals(command.optString("password"))) reply(gatt, 2, 2, "");
                else reply(gatt, 2, 1, address);
                break;
            }
            case 3:
                if (command.optString("url").isEmpty()) {
                    reply(gatt, 3, -5, "");
                } else if (command.optInt("resolution") <= 0) {
                    reply(gatt, 3, -1, "");
                } else {
                    live = command;
                    reply(gatt, 3, 0, "");
                }
                break;
            case 4:
                if (live == null) {
                    reply(gatt, 4, 13, "");
                    break;
                }
                streaming = true;
                streamStart = System.currentTimeMillis();
                reply(gatt, 4, 15, "");
                reply(gatt, 4, 16, String.valueOf(live.optInt("resolution") * (live.optInt("quality") + 1)));
                reply(gatt, 4, 11, "");
                reply(gatt, 12, 1, String.valueOf(battery));
                break;
            case 5:
                streaming = false;
                reply(gatt, 5, 14, "");
                break;
            case 12:
                reply(gatt, 12, 1, String.valueOf(battery));
                break;
            default:
                reply(gatt, op, 100, "");
                break;
        }
    }

    private void reply(BluetoothGatt gatt, int op, int rVal, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", op);
            json.put("rVal", rVal);
            json.put("msg", msg);
        } catch (JSONException ignored) {
        }
        BluetoothGattCharacteristic notify = service.getCharacteristic(BleManager.NOTIFY_UUID);
        if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(CCCD).getValue())) return;
        notify.setValue(json.toString().getBytes(Charset.forName("UTF-8")));
        app.onCharacteristicChanged(gatt, notify);
    }
}
