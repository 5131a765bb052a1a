/*
 * One edit step: execute returns the edited bitmap, or null to fail the run.
 */
package com.pd.picedit;

import android.graphics.Bitmap;

public interface PicEditUnit {

    Bitmap execute(Bitmap bitmap);
}
