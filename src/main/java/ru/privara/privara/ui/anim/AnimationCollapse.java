package ru.privara.privara.ui.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height: collapse down to a height, expand back to its full height.
 */
public class AnimationCollapse {

    public static void collapse(final View view, int targetHeight, long duration) {
        animate(view, view.getMeasuredHeight(), targetHeight, duration);
    }

    public static void expand(final View view, long duration) {
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int from = view.getLayoutParams().height > 0 ? view.getLayoutParams().height : 0;
        animate(view, from, view.getMeasuredHeight(), duration);
    }

    private static void animate(final View view, final int from, final int to, long duration) {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1 && to > from
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (from + (to - from) * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration);
        view.startAnimation(animation);
    }
}
