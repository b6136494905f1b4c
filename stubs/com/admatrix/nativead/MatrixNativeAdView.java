/*
 * Stand-in for the ad SDK's native ad container view (com.admatrix), which no package registry
 * serves. A loaded ad is drawn into it by the ad's AdViewCallback.
 */
package com.admatrix.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MatrixNativeAdView extends FrameLayout {

    public MatrixNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
