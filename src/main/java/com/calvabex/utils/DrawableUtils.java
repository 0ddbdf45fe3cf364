/*
 * RectDrawable fills its bounds with one colour through a path whose four corner radii are set by
 * setCorners. Alpha and colour filter are applied to that same Paint.
 */
package com.calvabex.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Plain drawables for the list cards.
 */
public class DrawableUtils {

    /** A filled rectangle whose corners may be rounded one by one. */
    public static class RectDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Holds x,y radius pairs in the order addRoundRect expects (top-left, top-right,
         * bottom-right, bottom-left); all zero gives square corners until setCorners runs.
         */
        private final float[] mRadii = new float[8];

        public RectDrawable(int color) {
            mPaint.setColor(color);
        }

        /** Corner radii in px. */
        public void setCorners(int topLeft, int topRight, int bottomRight, int bottomLeft) {
            int[] corners = {topLeft, topRight, bottomRight, bottomLeft};
            for (int i = 0; i < 4; i++) {
                // x and y get the same value, giving circular corners; setCorners(8, 8, 0, 0)
                // yields {8,8,8,8,0,0,0,0}.
                mRadii[2 * i] = mRadii[2 * i + 1] = corners[i];
            }
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // The path is rebuilt on each draw from the current bounds, so a size change needs no
            // extra call.
            Path path = new Path();
            path.addRoundRect(new RectF(getBounds()), mRadii, Path.Direction.CW);
            canvas.drawPath(path, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Always reported as translucent, since rounded corners and alpha can leave pixels
            // uncovered.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
