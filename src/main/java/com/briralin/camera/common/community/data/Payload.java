/*
 * Holds one string given at construction and returns it through getValue.
 */
package com.briralin.camera.common.community.data;

public class Payload {
    String value;
    public Payload(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }
}
