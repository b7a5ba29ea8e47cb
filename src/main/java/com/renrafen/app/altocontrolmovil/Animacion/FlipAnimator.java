/*
 * Plays a card flip: each flipView call inflates two animator sets from resources, aims the
 * left-in set at back and the right-out set at front, and starts both together in one AnimatorSet.
 */
package com.renrafen.app.altocontrolmovil.Animacion;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import com.renrafen.app.altocontrolmovil.R;

public class FlipAnimator {
    private static String TAG = FlipAnimator.class.getSimpleName();
    private static AnimatorSet leftIn;
    private static AnimatorSet rightOut;

    public static void flipView(Context context, final View back, final View front) {
        leftIn = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
        rightOut = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_out);

        final AnimatorSet showFrontAnim = new AnimatorSet();
        // Any view animation still running on either view is cleared first so it does not run
        // alongside the flip.
        back.clearAnimation();
        front.clearAnimation();
        leftIn.setTarget(back);
        rightOut.setTarget(front);
        showFrontAnim.playTogether(leftIn, rightOut);
        showFrontAnim.start();
    }


}
