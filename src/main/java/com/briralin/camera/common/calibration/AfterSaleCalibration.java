/*
 * Loads two native libraries when the class initializes and exposes one native call returning
 * calibration data as doubles.
 */
package com.briralin.camera.common.calibration;

import com.briralin.mediaplayer.objects.base.CombineParams;

public class AfterSaleCalibration {
    static {
        System.loadLibrary("lmdriver");
        System.loadLibrary("Calibration");
    }

    public static native double[] getCalibrationData(String caliDir, CombineParams combineParams);
}
