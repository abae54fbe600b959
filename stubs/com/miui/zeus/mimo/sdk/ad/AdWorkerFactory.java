// Stand-in for the Xiaomi MiMo ad SDK's AdWorkerFactory: an ad service with no ads to serve.
// load and loadAndShow report onAdFailed later, posted to the main Looper; a splash worker first
// hides its container (View.GONE), the splash being over. recycle has nothing to release;
// updateAdView gives an empty view.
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
        return new Worker(context, container, listener, type);
    }

    private static final class Worker implements IAdWorker {
        private final Context context;
        private final ViewGroup container;
        private final MimoAdListener listener;
        private final AdType type;

        Worker(Context context, ViewGroup container, MimoAdListener listener, AdType type) {
            this.context = context;
            this.container = container;
            this.listener = listener;
            this.type = type;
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
                    if (type == AdType.AD_SPLASH && container != null) {
                        container.setVisibility(View.GONE);
                    }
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
