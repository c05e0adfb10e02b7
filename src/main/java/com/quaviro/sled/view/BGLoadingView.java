/*
 * A loading indicator that shows an animated GIF resource as soon as it is built, from either
 * constructor. Errors while decoding the GIF are caught and printed, leaving the view without a
 * drawable.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;

import b.com.linkstub.R;

import com.felipecsl.gifimageview.library.GifImageView;

import pl.droidsonroids.gif.GifDrawable;

public class BGLoadingView extends GifImageView {
    public BGLoadingView(Context context) {
        super(context);
        initialize();
    }

    public BGLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        try {
            setImageDrawable(new GifDrawable(getResources(), R.drawable.loading_animate));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
