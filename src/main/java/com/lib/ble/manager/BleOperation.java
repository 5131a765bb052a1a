/*
 * Value object for one BLE operation: a key, a value and an integer code. Two operations are equal
 * when their codes match.
 */
package com.lib.ble.manager;

public class BleOperation {
    String key;

    String value;

    int code;

    BleOperation(String key, String value, int code) {
        this.key = key;
        this.value = value;
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null) {
            return false;
        }
        if (o instanceof BleOperation) {
            BleOperation other = (BleOperation) o;
            // Only the code decides equality, so two operations with different key or value
            // strings but the same code count as the same operation.
            return this.code == other.code;
        }
        return false;
    }
}
