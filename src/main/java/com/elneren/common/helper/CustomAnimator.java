package com.elneren.common.helper;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens and closes a container by animating its height. The height it reopens to is kept here:
 * a collapse takes the container's current height, and callers hand it back with setHeight.
 */
public class CustomAnimator extends Animation {

    public static final int EXPAND = 0;
    public static final int COLLAPSE = 1;

    private View view;
    private int type;
    private int height;

    /**
     * Shows the container open or closed at once, without animation.
     */
    public void show(View view, boolean expanded) {
        view.getLayoutParams().height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        view.setVisibility(expanded ? View.VISIBLE : View.GONE);
        view.requestLayout();
    }

    /**
     * Prepares the animation; start it with view.startAnimation(this).
     *
     * @param type 1 = collapse, 0 = expand
     */
    public void animate(View view, int duration, int type) {
        this.view = view;
        this.type = type;
        setDuration(duration);
        if (type == COLLAPSE && view.getHeight() > 0) {
            height = view.getHeight();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (type == EXPAND) {
            view.setVisibility(View.VISIBLE);
            params.height = interpolatedTime < 1 ? (int) (height * interpolatedTime) : ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (interpolatedTime < 1) {
            params.height = height - (int) (height * interpolatedTime);
        } else {
            params.height = 0;
            view.setVisibility(View.GONE);
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
