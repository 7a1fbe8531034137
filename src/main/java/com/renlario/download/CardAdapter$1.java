package com.renlario.download;

import android.animation.ValueAnimator;
import android.widget.RelativeLayout;

/**
 * row must be set first; the animated value must be an Integer color.
 */
class CardAdapter$1 implements ValueAnimator.AnimatorUpdateListener {

    RelativeLayout row;

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        row.setBackgroundColor((Integer) animator.getAnimatedValue());
    }
}
