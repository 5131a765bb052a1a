/*
 * Factory Glide uses to build the CameraUrl-to-InputStream loader; each loader it builds wraps the
 * shared client from OkHttpManager.
 */
package com.priberex.common.imageloader;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.priberex.common.http.OkHttpManager;

import java.io.InputStream;

public class OkHttpGlideLoaderFactory implements ModelLoaderFactory<CameraUrl, InputStream> {

    @Override
    public ModelLoader<CameraUrl, InputStream> build(Context context,
                                                     GenericLoaderFactory multiFactory) {
        OkHttpManager manager = OkHttpManager.getInstance();

        // Every image load reuses the manager's client and so its settings.
        return new OkHttpUrlLoader(manager.client);
    }

    @Override
    public void teardown() {

    }
}
