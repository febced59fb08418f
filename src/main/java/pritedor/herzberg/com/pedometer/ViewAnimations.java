package pritedor.herzberg.com.pedometer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

//This class is used to enter this class and set the animation. The first parameter is the view that should be animated,
//the second is the amount of milliseconds the animation should take.
class ViewAnimations {

    /**
     * The view grows from 45% to full size while fading in. All three animators share one duration
     * in milliseconds.
     */
    static void animateScaleIn( View view, int duration ) {
        AnimatorSet scaleAnimate = new AnimatorSet();
        ObjectAnimator growY = ObjectAnimator.ofFloat( view, View.SCALE_Y, 0.45f, 1 );
        ObjectAnimator growX = ObjectAnimator.ofFloat( view, View.SCALE_X, 0.45f, 1 );
        ObjectAnimator changeAlpha = ObjectAnimator.ofFloat( view, View.ALPHA, 0, 1 );
        scaleAnimate.setDuration(duration);
        scaleAnimate.playTogether(growY, growX, changeAlpha);
        scaleAnimate.start();
    }

    static void animateSlideInFromRight( View view, int duration ) {
        //Get the width of the parent view
        int parentWidth = ((ViewGroup) view.getParent()).getWidth();
        //Update the translation X animation based on the current parent width
        int translationX = parentWidth - view.getLeft();

        AnimatorSet scaleAnimate = new AnimatorSet();
        ObjectAnimator changeAlpha = ObjectAnimator.ofFloat( view, View.ALPHA, 0, 1 );
        ObjectAnimator slideFromRight = ObjectAnimator.ofFloat( view, View.TRANSLATION_X, translationX, 0 );
        scaleAnimate.setDuration(duration);
        scaleAnimate.playTogether(changeAlpha, slideFromRight);
        scaleAnimate.start();
    }

    static void animateDropIn( View view, int duration ) {
        // The offset is negated so the view starts above its place. For example, a parent 1920
        // high and a view top of 200 gives a start offset of -1720. The view also grows from zero
        // size, so it must already be laid out.
        int translationY = ((ViewGroup) view.getParent()).getHeight() - view.getTop();

        AnimatorSet scaleAnimate = new AnimatorSet();
        ObjectAnimator changeAlpha = ObjectAnimator.ofFloat( view, View.ALPHA, 0, 1 );
        ObjectAnimator slideFromTop = ObjectAnimator.ofFloat( view, View.TRANSLATION_Y, -translationY, 0 );
        ObjectAnimator growY = ObjectAnimator.ofFloat( view, View.SCALE_Y, 0, 1 );
        ObjectAnimator growX = ObjectAnimator.ofFloat( view, View.SCALE_X, 0, 1 );
        scaleAnimate.setDuration(duration);
        scaleAnimate.playTogether(changeAlpha, slideFromTop, growY, growX);
        scaleAnimate.start();
    }
}
