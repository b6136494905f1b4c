/*
 * Stand-in for the ad SDK's loaded native ad (com.admatrix), which no package registry serves.
 * The stand-in's ad is a plain placeholder with a headline.
 */
package com.admatrix.nativead;

import com.admatrix.Channel;

public class GenericNativeAd {
    final Channel channel;
    final String headline;

    GenericNativeAd(Channel channel, String headline) {
        this.channel = channel;
        this.headline = headline;
    }
}
