// Stand-in for the Xiaomi MiMo ad SDK's AdType: the kinds of ad slot the app asks for.
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_SPLASH,
    AD_STANDARD_NEWSFEED
}
