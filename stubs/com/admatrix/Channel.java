/*
 * Stand-in for the ad SDK's ad networks (com.admatrix), which no package registry serves. The
 * stand-in ads all come from one channel.
 */
package com.admatrix;

public enum Channel {
    ADMOB
}
