/*
 * Slides a view toward a target point by running an ObjectAnimator from 0 to 1 and blending the
 * start and target coordinates on each update. The animator field also marks whether a run is
 * live: cancel and the end callback clear it, and both listeners return early once it is null.
 */
package com.qualavik.appframework.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Moves a view over 200 ms. The start point comes from getX/getY at construction, and interpolated
 * values are written back through setX/setY.
 */
public class TransViewAnimator {
    ObjectAnimator animator;
    View targetView;
    float fromX, fromY, toX, toY;
    long duration;

    public TransViewAnimator(View targetView, float x, float y) {
        this.targetView = targetView;
        // The start point is taken here, so calling start later still animates from where the view
        // was at construction.
        fromX = targetView.getX();
        fromY = targetView.getY();
        toX = x;
        toY = y;
        duration = 200;
    }

    public void start() {
        animator = new ObjectAnimator();
        animator.setTarget(targetView);
        animator.setFloatValues(0, 1);
        animator.setDuration(duration);
        animator.addUpdateListener(new AnimUtil.SimpleValueAnimationUpdateListener(null) {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (TransViewAnimator.this.animator == null) return;
                Float v = (Float) animation.getAnimatedValue();
                handleAnimationUpdate(v);
            }
        });
        animator.addListener(new AnimUtil.SimpleValueAnimationListener(null) {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (TransViewAnimator.this.animator == null) return;
                handleAnimationEnd();
            }
        });
        animator.start();
    }

    public void cancel() {
        if (animator == null) return;
        ObjectAnimator a = animator;
        // Cleared before cancelling because cancelling fires onAnimationEnd, whose null check then
        // skips handleAnimationEnd.
        animator = null;
        a.cancel();
    }

    protected void handleAnimationUpdate(float fValue) {
        // With fromX 0, toX 100 and fValue 0.25, x becomes 25.
        float x = fValue * toX + (1-fValue)*fromX;
        float y = fValue * toY + (1-fValue)*fromY;
        targetView.setX(x);
        targetView.setY(y);
    }

    protected void handleAnimationEnd() {
        animator = null;
    }
}
