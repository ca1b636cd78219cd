/*
 * Measures a TextureView as usual, then shrinks one side so that width / height equals the ratio
 * set; the default ratio of 0 keeps the plain measurement, and a changed ratio asks for a new
 * layout.
 */
package com.melbedex.edr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera's preview surface. setAspectRatio makes it measure to width / height = that ratio,
 * as large as the space it is given allows.
 */
public class SimpleUVCCameraTextureView extends TextureView {

    private float aspectRatio;

    public SimpleUVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (aspectRatio > 0 && width > 0 && height > 0) {
            // If the space is too wide for the ratio, the width shrinks; otherwise the height
            // does. For example, 1000 by 400 at ratio 1.5 gives 600 by 400, since 1000 > 600.
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio);
            } else {
                height = (int) (width / aspectRatio);
            }
            setMeasuredDimension(width, height);
        }
    }
}
