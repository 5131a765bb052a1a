/*
 * Marks URLs to be fetched by the OkHttp loader registered in ImageLoader.init.
 */
package com.priberex.common.imageloader;

import com.bumptech.glide.load.model.GlideUrl;

public class CameraUrl extends GlideUrl {

    public CameraUrl(String s) {
        super(s);
    }
}
