// Stand-in for the Xiaomi MiMo ad SDK's AdWorkerFactory: an ad service with no ads to serve.
// load and loadAndShow report onAdFailed later, posted to the main Looper, and leave the container
// as it is. recycle has nothing to release; updateAdView gives an empty view.
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {
    public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener,
                                        AdType type) throws Exception {
        return new Worker(context, listener);
    }

    private static final class Worker implements IAdWorker {
        private final Context context;
        private final MimoAdListener listener;

        Worker(Context context, MimoAdListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void load(String positionId) {
            fail(positionId);
        }

        @Override
        public void loadAndShow(String positionId) {
            fail(positionId);
        }

        private void fail(final String positionId) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdFailed("no ad to serve for position " + positionId);
                    }
                }
            });
        }

        @Override
        public void recycle() {
        }

        @Override
        public View updateAdView(Object adInfo, int index) {
            return new View(context);
        }
    }
}
