// Stand-in for the Xiaomi MiMo ad SDK's IAdWorker: loads and shows the ad of one slot (see
// AdWorkerFactory for the no-ads behaviour).
package com.miui.zeus.mimo.sdk.ad;

import android.view.View;

public interface IAdWorker {
    void load(String positionId) throws Exception;

    void loadAndShow(String positionId) throws Exception;

    void recycle() throws Exception;

    View updateAdView(Object adInfo, int index) throws Exception;
}
