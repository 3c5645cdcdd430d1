/*
 * Stand-in for ScrollingImageView (com.q42.android.scrollingimageview), which no registry
 * serves: an ImageView that repeats its drawable side by side and moves it left by `speed`
 * pixels a frame.
 */
package com.q42.android.scrollingimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScrollingImageView extends ImageView {
    private float speed;
    private float offset;

    public ScrollingImageView(Context context, AttributeSet attrs) {
        // Ignores app:speed from the layout; speed stays 0 until setSpeed is called.
        super(context, attrs);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = drawable == null ? 0 : drawable.getIntrinsicWidth();
        if (width <= 0) {
            super.onDraw(canvas);
            return;
        }
        offset = (offset + speed) % width;
        for (float x = -offset; x < getWidth(); x += width) {
            drawable.setBounds((int) x, 0, (int) x + width, getHeight());
            drawable.draw(canvas);
        }
        if (speed != 0) postInvalidateOnAnimation();
    }
}
