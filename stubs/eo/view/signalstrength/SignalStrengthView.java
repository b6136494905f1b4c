/*
 * Stand-in for the signal strength view library (eo.view.signalstrength), which no package
 * registry serves: four bars, as many filled as the level (0 to 100) reaches.
 */
package eo.view.signalstrength;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SignalStrengthView extends View {
    private static final int BARS = 4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int signalLevel;

    public SignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSignalLevel(int level) {
        signalLevel = Math.max(0, Math.min(100, level));
        invalidate();
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int filled = (signalLevel * BARS + 50) / 100;
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            paint.setColor(i < filled ? Color.parseColor("#43A047") : Color.LTGRAY);
            float left = i * 2 * barWidth;
            float top = getHeight() * (BARS - 1 - i) / (float) BARS;
            canvas.drawRect(left, top, left + barWidth, getHeight(), paint);
        }
    }
}
