/*
 * Stand-in for the circle button library (at.markushi.ui), which no package registry serves: an
 * image button drawn on a filled circle of the colour given to setColor.
 */
package at.markushi.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleButton extends ImageView {
    private final GradientDrawable circle = new GradientDrawable();

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.BLACK);
        setBackground(circle);
        setScaleType(ScaleType.CENTER);
        setClickable(true);
    }

    public void setColor(int color) {
        circle.setColor(color);
    }
}
