/*
 * Empty class with no fields or behavior beyond its type.
 */
package com.briralin.camera.common.community.data;

public class Marker {

    public Marker() {
    }

}
