// Stand-in for the host chat app's show/hide animations.
package com.quaviro.sled.animate;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtil {

    public static void show(View view, int duration, Animation.AnimationListener listener) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(fade(0f, 1f, duration, listener));
    }

    public static void hide(View view, int duration, Animation.AnimationListener listener) {
        // A view with a running animation is still drawn, so the fade-out shows after this.
        view.startAnimation(fade(1f, 0f, duration, listener));
        view.setVisibility(View.INVISIBLE);
    }

    private static Animation fade(float from, float to, int duration, Animation.AnimationListener listener) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        return animation;
    }
}
