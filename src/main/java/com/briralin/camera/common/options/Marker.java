/*
 * Empty class with no fields or methods.
 */
package com.briralin.camera.common.options;

public class Marker {

}
