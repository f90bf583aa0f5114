/*
 * An ImageView that scales its drawable uniformly through an image matrix, fitting either the
 * view's width or its height, and can shift the image to the right edge.
 */
package com.telmero.telmero.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telmero.telmero.StyleableIds;

public class ImageViewEx extends ImageView {
    private boolean alignRight;
    private boolean fillWidth;

    public ImageViewEx(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setScaleType(ScaleType.MATRIX);
        // Only fillWidth comes from XML, at index 0 of the styled array; alignRight is set only
        // through its setter.
        TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableIds.attrsImageViewEx);
        fillWidth = a.getBoolean(0, false);
        a.recycle();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int dw = getDrawable().getIntrinsicWidth();
        int dh = getDrawable().getIntrinsicHeight();
        Matrix m = getImageMatrix();
        float kx, ky;
        // Wider-than-tall drawables, or any drawable when fillWidth is set, fit the width, and
        // others fit the height; for example, a 200x100 drawable in a 400-wide frame gets scale 2.
        if (dw > dh || fillWidth) {
            kx = ky = (w / (float) dw);
        } else {
            kx = ky = (h / (float) dh);
        }
        m.setScale(kx, ky, 0, 0);
        if (alignRight) {
            // Moves the scaled image so its right edge meets the view's; for example, w=300,
            // dw=100 and kx=2 shift it by 100.
            m.postTranslate(w - (dw * kx), 0);
        }
        setImageMatrix(m);
        return super.setFrame(l, t, r, b);
    }

    /**
     * Both setters take effect only at the next setFrame call, since the flags are read nowhere
     * else.
     */
    public void setAlignRight(boolean alignRight) {
        this.alignRight = alignRight;
    }

    public void setFillWidth(boolean fillWidth) {
        this.fillWidth = fillWidth;
    }
}
