/*
 * Stand-in for the ad SDK's AdMob options (com.admatrix), which no package registry serves. It
 * keeps what the app sets; the stand-in loads nothing from AdMob.
 */
package com.admatrix.channel.admob;

import java.util.List;

public class AdMobNativeOptions {
    final List<String> deviceList;
    final String adUnitId;
    final boolean enabled;

    AdMobNativeOptions(Builder builder) {
        deviceList = builder.deviceList;
        adUnitId = builder.adUnitId;
        enabled = builder.enabled;
    }

    public static class Builder {
        List<String> deviceList;
        String adUnitId;
        boolean enabled;

        /** Test devices, which get test ads. */
        public Builder setDeviceList(List<String> deviceList) {
            this.deviceList = deviceList;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public AdMobNativeOptions build() {
            return new AdMobNativeOptions(this);
        }
    }
}
