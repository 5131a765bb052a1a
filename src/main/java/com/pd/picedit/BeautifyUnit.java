/*
 * Applies PicEdit's one-click beautify to a mutable copy of the source. If that call reports
 * failure, the copy is recycled and null is returned, and the source is left unchanged.
 */
package com.pd.picedit;

import android.graphics.Bitmap;

public class BeautifyUnit implements PicEditUnit {
    public Bitmap execute(Bitmap srcBmp){
        Bitmap ret = srcBmp.copy(srcBmp.getConfig(), true);
        if(!PicEdit.getInstance().oneClickBeautifyBitmap(ret)){
            ret.recycle();
            ret = null;
        }
        
        return ret;
    }
}
