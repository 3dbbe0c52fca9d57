/*
 * Static helpers that animate Android views with two separate frameworks: legacy view animations
 * started with startAnimation, which change only how the view is drawn, and property animators
 * (ObjectAnimator, AnimatorSet), which change the view's real alpha, scale and translation.
 * End-of-animation work is done by listener classes. The SimpleAnimListener and
 * ObjAnimatorListener bases hold a callback or view, and the end handler uses it to notify an
 * OnViewAnimationEnd, hide the view, remove it, or start the next bounce step. Short overloads
 * fill in ANI_DURATION or a zero delay and pass down to the fullest version. A shared touch
 * listener shrinks a view while it is pressed.
 */
package com.qualavik.appframework.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimUtil {
    /**
     * Default duration in milliseconds for the moveAndHideView and moveView overloads that take no
     * duration.
     */
    static final int ANI_DURATION = 300;
    /**
     * Fades the drawn alpha from 0 to 1. Visibility is left as it is, so a view that is not
     * VISIBLE stays hidden.
     */
    public static void fadeInView(View v, long duration) {
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(duration);
        v.startAnimation(aa);
    }

    public static void fadeInView(View v, long duration, long startDelay) {
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(duration);
        aa.setStartOffset(startDelay);
        v.startAnimation(aa);
    }

    /**
     * Most general fade. Because fillAfter is not set, the view is drawn at its normal alpha again
     * once the animation ends, even if toValue is 0. A null callback turns the end event into a
     * no-op.
     */
    public static void fadeView(View v, long duration, long startDelay, float fromValue, float toValue, final OnViewAnimationEnd callback) {
        AlphaAnimation aa = new AlphaAnimation(fromValue, toValue);
        aa.setDuration(duration);
        aa.setStartOffset(startDelay);
        // The callback is passed in as the listener's data and cast back in onAnimationEnd, so
        // this anonymous subclass needs no captured variable.
        aa.setAnimationListener(new SimpleAnimListener(callback) {
            @Override
            public void onAnimationEnd(Animation animation) {
                if(this.data != null)
                    ((OnViewAnimationEnd)this.data).onViewAnimationEnd();
            }
        });
        v.startAnimation(aa);
    }

    public static void fadeInView(View v, long duration, long startDelay, final OnViewAnimationEnd callback) {
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(duration);
        aa.setStartOffset(startDelay);
        aa.setAnimationListener(new SimpleAnimListener(callback) {
            @Override
            public void onAnimationEnd(Animation animation) {
                if(this.data != null)
                    ((OnViewAnimationEnd)this.data).onViewAnimationEnd();
            }
        });
        v.startAnimation(aa);
    }

    /**
     * Once the fade ends the view reappears at full alpha unless the callback hides or removes it.
     */
    public static void fadeOutView(View v, long duration, OnViewAnimationEnd callback) {
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(duration);
        aa.setAnimationListener(new SimpleAnimListener(callback) {
            @Override
            public void onAnimationEnd(Animation animation) {
                if(this.data != null)
                    ((OnViewAnimationEnd)this.data).onViewAnimationEnd();
            }
        });
        v.startAnimation(aa);
    }

    public static void fadeOutView(View v, long duration, long startDelay, final OnViewAnimationEnd callback) {
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setStartOffset(startDelay);
        aa.setDuration(duration);
        aa.setAnimationListener(new SimpleAnimListener(callback) {
            @Override
            public void onAnimationEnd(Animation animation) {
                if(this.data != null)
                    ((OnViewAnimationEnd)this.data).onViewAnimationEnd();
            }
        });

        v.startAnimation(aa);
    }

    /**
     * Legacy-animation fade-out whose end handler hands the view to GarbageViewManager instead of
     * removing it directly.
     */
    public static void fadeOutAndRemoveView(View v, long duration, final long startDelay) {
        FadeOutRemoveAnimListener listener = new FadeOutRemoveAnimListener(v);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(duration);
        aa.setStartOffset(startDelay);
        aa.setAnimationListener(listener);
        v.startAnimation(aa);
    }

    /**
     * Sets its view INVISIBLE when the animation ends. It then clears its reference, so a second
     * end event does nothing and the listener no longer holds the view.
     */
    static class HideAnimationListener implements Animation.AnimationListener {
        View view;
        public HideAnimationListener(View v) {
            this.view = v;
        }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            if(this.view != null) {
                // Detaches the finished animation first, so no leftover transformation is drawn
                // once the view is hidden.
                this.view.clearAnimation();
                this.view.setVisibility(View.INVISIBLE);
                this.view = null;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    }

    public static HideAnimationListener createHideAnimationListener(View v) {
        return new HideAnimationListener(v);
    }

    /**
     * Fades out, then HideAnimationListener makes the view INVISIBLE so that it does not snap back
     * to full alpha.
     */
    public static void fadeOutAndHideView(View v, long duration, long startDelay) {
        HideAnimationListener listener = createHideAnimationListener(v);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(duration);
        aa.setStartOffset(startDelay);
        aa.setAnimationListener(listener);
        v.startAnimation(aa);
    }

    /**
     * Uses ANI_DURATION (300 ms) as the duration.
     */
    public static void moveAndHideView(boolean isReveal, View v, float fromX, float fromY, long startDelay) {
        moveAndHideView(isReveal, v, fromX, fromY, startDelay, ANI_DURATION);
    }

    /**
     * Offsets are fractions of the view's own size (RELATIVE_TO_SELF); for example, fromX = -1
     * slides the view a full width in from the left. Reveal makes the view visible and moves it
     * from the offset to its place. Hide moves it from its place to the offset, and
     * HideAnimationListener then sets it INVISIBLE.
     */
    public static void moveAndHideView(boolean isReveal, View v, float fromX, float fromY, long startDelay, long duration) {
        AnimationSet animSet = new AnimationSet(true);
        TranslateAnimation anim = null;
        if(isReveal) {
            // Must be visible before starting, or the slide-in would not be drawn.
            v.setVisibility(View.VISIBLE);
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,fromX,
                    Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,fromY,
                    Animation.RELATIVE_TO_SELF,0
                    );
            anim.setInterpolator(new AccelerateInterpolator());
        }
        else {
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,fromX,
                    Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,fromY);
            anim.setInterpolator(new DecelerateInterpolator());
            // Without this listener the view would spring back into place after sliding out.
            anim.setAnimationListener(createHideAnimationListener(v));
        }
        anim.setDuration(duration);
        anim.setStartOffset(startDelay);
        animSet.addAnimation(anim);
        v.startAnimation(animSet);
    }

    /**
     * No start delay, and ANI_DURATION as the duration.
     */
    public static void moveAndHideView(boolean isReveal, View v, float fromX, float fromY) {
        moveAndHideView(isReveal, v, fromX, fromY, 0);
    }

    public static void moveAndHideView(boolean isReveal, View v, float fromX, float fromY, final OnViewAnimationEnd callback) {
        moveAndHideView(isReveal, v, fromX, fromY, ANI_DURATION, callback);
    }

    public static void moveAndHideView(boolean isReveal, View v, float fromX, float fromY, long duration, final OnViewAnimationEnd callback) {
        moveAndHideView(isReveal, v, fromX, fromY, duration, 0, callback);
    }

    /**
     * Same motion as the six-argument version, but the hide direction attaches no
     * HideAnimationListener. Hiding the view after it slides out is left to the callback, and with
     * a null callback no listener is set at all.
     */
    public static void moveAndHideView(boolean isReveal, View v, float fromX, float fromY, long duration, long startDelay, final OnViewAnimationEnd callback) {
        AnimationSet animSet = new AnimationSet(true);
        TranslateAnimation anim = null;
        if(isReveal) {
            v.setVisibility(View.VISIBLE);
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,fromX,
                    Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,fromY,
                    Animation.RELATIVE_TO_SELF,0
            );
            anim.setInterpolator(new AccelerateInterpolator());
        }
        else {
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,fromX,
                    Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,fromY);
            anim.setInterpolator(new DecelerateInterpolator());
        }
        if(callback != null) {
            anim.setAnimationListener(new SimpleAnimListener(callback) {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if(this.data != null)
                        ((OnViewAnimationEnd)this.data).onViewAnimationEnd();
                }
            });
        }
        anim.setDuration(duration);
        anim.setStartOffset(startDelay);
        animSet.addAnimation(anim);
        v.startAnimation(animSet);
    }

    /**
     * Same motion and listener handling as the seven-argument moveAndHideView. Visibility is set
     * only when revealing.
     */
    public static void moveView(boolean isReveal, View v, float fromX, float fromY, final OnViewAnimationEnd callback) {
        moveView(isReveal, v, fromX, fromY, ANI_DURATION, callback);
    }

    public static void moveView(boolean isReveal, View v, float fromX, float fromY, long duration, final OnViewAnimationEnd callback) {
        moveView(isReveal, v, fromX, fromY, duration, 0, callback);
    }

    public static void moveView(boolean isReveal, View v, float fromX, float fromY, long duration, long startDelay, final OnViewAnimationEnd callback) {
        AnimationSet animSet = new AnimationSet(true);
        TranslateAnimation anim = null;
        if(isReveal) {
            v.setVisibility(View.VISIBLE);
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,fromX,
                    Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,fromY,
                    Animation.RELATIVE_TO_SELF,0
            );
            anim.setInterpolator(new AccelerateInterpolator());
        }
        else {
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,fromX,
                    Animation.RELATIVE_TO_SELF,0,
                    Animation.RELATIVE_TO_SELF,fromY);
            anim.setInterpolator(new DecelerateInterpolator());
        }
        if(callback != null) {
            anim.setAnimationListener(new SimpleAnimListener(callback) {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if(this.data != null)
                        ((OnViewAnimationEnd)this.data).onViewAnimationEnd();
                }
            });
        }
        anim.setDuration(duration);
        anim.setStartOffset(startDelay);
        animSet.addAnimation(anim);
        v.startAnimation(animSet);
    }


    /**
     * Uses 500 ms per half and dips to alpha 0, so the blink takes 1000 ms.
     */
    public static void blinkView(View v, final OnViewAnimationEnd callback) {
        blinkView(v, 500, 0.0f, callback);
    }

    /**
     * Fades from opaque to fromValue over duration, then back to opaque over another duration. The
     * second half starts at offset duration, so the blink takes 2 × duration; for example, 500
     * gives 1000 ms. Each half applies only inside its own window.
     */
    public static void blinkView(View v, long duration, float fromValue, final OnViewAnimationEnd callback) {
        AnimationSet animSet = new AnimationSet(true);
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f,fromValue);
        fadeOutAnimation.setDuration(duration);
        fadeOutAnimation.setStartOffset(0);
        fadeOutAnimation.setFillEnabled(true);
        animSet.addAnimation(fadeOutAnimation);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(fromValue,1.0f);
        fadeInAnimation.setDuration(duration);
        fadeInAnimation.setStartOffset(duration);
        fadeInAnimation.setFillEnabled(true);
        fadeInAnimation.setFillBefore(false);
        animSet.addAnimation(fadeInAnimation);
        // The callback sits on the second half, so it fires only after the whole blink, at 2 ×
        // duration.
        fadeInAnimation.setAnimationListener(new SimpleAnimListener(callback) {
            @Override
            public void onAnimationEnd(Animation animation) {
                if(this.data != null)
                    ((OnViewAnimationEnd)this.data).onViewAnimationEnd();
            }
        });
        v.startAnimation(animSet);
    }

    /**
     * Property-animator version: it animates the view's real alpha, then
     * RemoveViewAnimatorListener detaches the view from its parent. The view's alpha stays at 0
     * after the end.
     */
    public static void fadeOutAndRemoveView(View v, long duration) {
        ValueAnimator anim = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0.0f);
        anim.setDuration(duration);
        anim.addListener(new RemoveViewAnimatorListener(v));
        anim.start();
    }

    /**
     * Unlike the view animations, the translation stays at toValue after the animator ends.
     */
    public static void translateViewX(View v, long duration, float fromValue, float toValue) {
        ValueAnimator anim = ObjectAnimator.ofFloat(v, "translationX", fromValue, toValue);
        anim.setDuration(duration);
        anim.start();
    }

    public static void translateViewY(View v, long duration, float fromValue, float toValue) {
        ValueAnimator anim = ObjectAnimator.ofFloat(v, "translationY", fromValue, toValue);
        anim.setDuration(duration);
        anim.start();
    }

    /**
     * Does nothing for a view that is already INVISIBLE. Scale and alpha change together over
     * duration: isFromCenter shrinks to 0.7, otherwise the view grows to 1.5, and alpha always
     * goes to 0.1. HideViewAnimatorListener then sets INVISIBLE, while scale and alpha keep their
     * end values on the view.
     */
    public static void scaleToHideView(View v, boolean isFromCenter, long duration) {
        if(v.getVisibility() == View.INVISIBLE)
            return;

        float endScale = 0.0f;
        if(isFromCenter)
            endScale = 0.7f;
        else
            endScale = 1.5f;

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, endScale);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, endScale);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0.1f);

        AnimatorSet ani = new AnimatorSet();
        ani.playTogether(anim1, anim2, anim3);
        ani.setDuration(duration);
        ani.addListener(new HideViewAnimatorListener(v));
        ani.start();
    }

    /**
     * Does nothing for a view that is already VISIBLE. Otherwise it makes the view visible, sets
     * scale and alpha to their start values (scale 1.5 if isFromCenter, else 0.7; alpha 0.1), and
     * animates them back to 1. This overrides anything scaleToHideView left behind.
     */
    public static void scaleToShowView(View v, boolean isFromCenter, long duration) {
        if(v.getVisibility() == View.VISIBLE)
            return;

        v.setVisibility(View.VISIBLE);
        float startScale = 0.0f;
        if(isFromCenter)
            startScale = 1.5f;
        else
            startScale = 0.7f;

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(v, "scaleX", startScale, 1.0f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(v, "scaleY", startScale, 1.0f);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(v, "alpha", 0.1f, 1.0f);

        AnimatorSet ani = new AnimatorSet();
        ani.playTogether(anim1, anim2, anim3);
        ani.setDuration(duration);
        ani.start();
    }

    /**
     * Base Animator listener that holds one object for its subclass. Only onAnimationEnd must be
     * written. Animator calls onAnimationEnd after a cancel too, so the end work also runs for a
     * cancelled animator.
     */
    public static abstract class ObjAnimatorListener implements Animator.AnimatorListener {
        Object object;

        public ObjAnimatorListener(Object object) {
            this.object = object;
        }
        public Object getObject() {
            return this.object;
        }

        @Override
        public void onAnimationStart(Animator animation) { }

        @Override
        abstract public void onAnimationEnd(Animator animation);

        @Override
        public void onAnimationCancel(Animator animation) { }
        @Override
        public void onAnimationRepeat(Animator animation) { }
    }

    /**
     * Removes the view from its parent, which is cast to ViewGroup, when the animator ends.
     */
    static public class RemoveViewAnimatorListener extends ObjAnimatorListener {
        public RemoveViewAnimatorListener(View v) {
            super(v);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            View v = (View)getObject();
            ((ViewGroup)v.getParent()).removeView(v);
        }
    }

    /**
     * Gives the view to GarbageViewManager when the animation ends and then drops its own
     * reference.
     */
    static public class FadeOutRemoveAnimListener implements Animation.AnimationListener {
        View view;
        public FadeOutRemoveAnimListener(View view) {this.view = view;}

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            GarbageViewManager.getInstance().addGarbageView(this.view);
            this.view = null;
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

    }

    /**
     * Sets the view INVISIBLE at the end; scaleToHideView uses it.
     */
    static public class HideViewAnimatorListener extends ObjAnimatorListener {
        public HideViewAnimatorListener(View v) {
            super(v);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            View v = (View)getObject();
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Callback with no arguments, run when a view animation finishes.
     */
    public interface OnViewAnimationEnd {
        void onViewAnimationEnd();
    }

    /**
     * Scale a pressed view shrinks to: 0.95, or 95% of its size.
     */
    static final float TOUCH_EFFECT_SCALE = 0.95f;
    /**
     * Animator listener base that holds a data object for anonymous subclasses; only
     * onAnimationEnd must be written.
     */
    public static abstract class SimpleValueAnimationListener implements Animator.AnimatorListener {
        protected Object data;
        public SimpleValueAnimationListener(Object data) {
            this.data = data;
        }
        @Override
        public void onAnimationStart(Animator animator) { }

        @Override
        public abstract void onAnimationEnd(Animator animator);

        @Override
        public void onAnimationCancel(Animator animator) { }

        @Override
        public void onAnimationRepeat(Animator animator) { }
    }

    /**
     * OnViewAnimationEnd base that holds a data object, so a subclass can reach state without
     * capturing variables.
     */
    public static abstract class SimpleOnViewAnimationEnd implements OnViewAnimationEnd {
        protected Object data;
        public SimpleOnViewAnimationEnd(Object data) {
            this.data = data;
        }
    }

    /**
     * View-animation listener base used throughout this class. data carries the callback or the
     * next bounce step into the anonymous end handler.
     */
    public static abstract class SimpleAnimListener implements Animation.AnimationListener {
        protected Object data;
        public SimpleAnimListener() {}
        public SimpleAnimListener(Object data) {
            this.data = data;
        }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public abstract void onAnimationEnd(Animation animation);

        @Override
        public void onAnimationRepeat(Animation animation) { }
    }

    /**
     * Update listener base that holds a data object for its subclass.
     */
    public static abstract class SimpleValueAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        protected Object data;
        public SimpleValueAnimationUpdateListener(Object data) {
            this.data = data;
        }
    }

    /**
     * Replaces any OnTouchListener already on the view with the shared one; a null view is
     * ignored.
     */
    public static void addTouchEffect(View v) {
        if(v == null) return;

        v.setOnTouchListener(touchEffectListener);
    }

    /**
     * One listener shared by every view given addTouchEffect. It stores no state and works on
     * whichever view the event belongs to.
     */
    static View.OnTouchListener touchEffectListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View vw, MotionEvent ev) {
            // Masking with 0xff keeps the action code and drops the pointer-index bits, the same
            // as getActionMasked().
            int type = ev.getAction() &0xff;
            switch (type) {
                case MotionEvent.ACTION_DOWN:
                    showTouchDownEffect(vw);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    showTouchUpEffect(vw);
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own click and press
            // handling still runs.
            return false;
        }
    };

    static void showTouchDownEffect(View v) {
        // Scales both axes from 1 to 0.95 around the view's centre (0.5 of its own size) over 100
        // ms. fillAfter keeps the view shrunk while the finger stays down.
        ScaleAnimation animation = new ScaleAnimation(1.0f, TOUCH_EFFECT_SCALE, 1.0f, TOUCH_EFFECT_SCALE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100);
        animation.setFillAfter(true);
        // Stops a release animation that may still be running, so the press always starts from
        // full size.
        v.clearAnimation();
        v.startAnimation(animation);
    }

    static void showTouchUpEffect(View v) {
        // Mirror of the press: 0.95 back to 1 around the centre in 100 ms, with fillAfter so the
        // final scale stays in place.
        ScaleAnimation animation = new ScaleAnimation(TOUCH_EFFECT_SCALE, 1.0f, TOUCH_EFFECT_SCALE, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100);
        animation.setFillAfter(true);
        v.clearAnimation();
        v.startAnimation(animation);
    }

    public static void showBounceEffect(View target, float maxScale) {
        startBounceEffect(target, 0, maxScale);
    }

    /**
     * Uses 1.8 as the default peak vertical scale.
     */
    public static void showBounceEffect(View target) {
        startBounceEffect(target, 0, 1.8f);
    }

    // Even steps stretch vertically after a pause, odd steps bounce back; stops after 6 steps.
    public static void startBounceEffect(View target, int count, float maxScale) {
        // count starts at 0. Only the vertical axis changes. Even steps wait 500 ms and then
        // stretch from 1 to maxScale in 100 ms; odd steps return from maxScale to 1 in 500 ms with
        // a bounce. Steps 0 to 5 make three bounces of 1100 ms each, 3300 ms in all.
        if(count >= 6) return;

        float start = 0.0f, end = 0.0f;
        long duration = 500;
        long startDelay = 0;
        // For a negative count this remainder is -1, which takes the default branch.
        switch ((count % 2)) {
            case 0:
                start = 1.0f;
                end = maxScale;
                duration = 100;
                startDelay = 500;
                break;
            case 1:
                start = maxScale;
                end = 1.0f;
                break;
            default:
                start = 1.0f;
                end = 1.0f;
                duration = 1000;
                break;
        }

        // The X scale stays at 1; the Y scale goes from start to end around the view's centre.
        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setStartOffset(startDelay);
        if((count % 2) == 1)
            animation.setInterpolator(new BounceInterpolator());
        // Holds the end scale after this step finishes, until the next step clears it.
        animation.setFillAfter(true);
        // The view and the next count travel in a Pair as data. The end handler calls
        // startBounceEffect again, and the chain keeps going until count reaches 6. maxScale is
        // captured from the parameter.
        animation.setAnimationListener(new SimpleAnimListener(new Pair<View,Integer>(target, count+1)) {
            @Override
            public void onAnimationEnd(Animation animation) {
                Pair<View,Integer> data = (Pair<View,Integer>)this.data;
                startBounceEffect(data.first, data.second, maxScale);
            }
        });

        // Removes the previous step's held animation before this step starts.
        target.clearAnimation();
        target.startAnimation(animation);


    }
}
