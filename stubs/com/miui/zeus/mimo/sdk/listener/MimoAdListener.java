// Stand-in for the Xiaomi MiMo ad SDK's MimoAdListener: what a worker reports about its ad. The
// stand-in has no ads to serve, so only onAdFailed is ever called.
package com.miui.zeus.mimo.sdk.listener;

public interface MimoAdListener {
    void onAdPresent();

    void onAdClick();

    void onAdDismissed();

    void onAdFailed(String message);

    void onAdLoaded(int size);

    void onStimulateSuccess();
}
