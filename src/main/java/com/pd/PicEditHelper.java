/*
 * Applies a planet effect to a bitmap off the calling thread. getPlanetEffect makes sure a shared
 * one-entry filter list exists, then queues a FilterUnit job on a single worker thread and reports
 * the result through IGetPlanetListener.
 */
package com.pd;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.pd.picedit.FilterUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PicEditHelper {

    /**
     * One worker thread named thumbThread, so queued operations run one at a time in submission
     * order.
     */
    private static ExecutorService EDIT_THUMB_SINGLE_THREAD_POOL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "thumbThread");
        }
    });

    private static List<Pair<Integer, String>> filterList = new ArrayList<>();

    public static void getPlanetEffect(final Context context, final Bitmap originBitmap, final IGetPlanetListener listener) {
        // Locking the static list keeps concurrent first calls from adding the entry twice.
        synchronized (filterList) {
            if (filterList.isEmpty() || filterList.size() == 0) {
                filterList.add(new Pair<>(R.drawable.edit_planet_alpha, context.getString(R.string.pic_edit_filter_star_a)));
            }
        }
        executeThumbOperation(new Runnable() {
            @Override
            public void run() {
                FilterUnit unit = new FilterUnit(0, filterList, context);
                unit.setparam1(10);
                // A null bitmap leads to onFail. Both callbacks run on the worker thread, and an
                // exception thrown here reaches neither callback.
                Bitmap bitmap = unit.execute(originBitmap);
                if (bitmap == null) {
                    if (listener != null) {
                        listener.onFail();
                    }
                } else {
                    if (listener != null) {
                        listener.onSuccess(bitmap);
                    }
                }
            }
        });
    }

    public interface IGetPlanetListener {
        void onSuccess(Bitmap bitmap);

        void onFail();
    }

    public static void executeThumbOperation(Runnable operation) {
        EDIT_THUMB_SINGLE_THREAD_POOL_EXECUTOR.execute(operation);
    }
}
