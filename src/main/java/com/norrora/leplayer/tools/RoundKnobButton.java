package com.norrora.leplayer.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Knob drawn as a fixed stator under a rotor that turns with its percentage: 0 is the left end of
 * the sweep and 100 the right end, with the gap at the bottom. A tap switches it on or off (the
 * rotor drawable changes with the state) and a drag around the centre turns it; both are reported
 * to the listener, while setState and setRotorPercentage change it silently.
 */
public class RoundKnobButton extends View {

    /**
     * Total sweep in degrees, centred on the top of the knob: 0 % is at -150 and 100 % at +150.
     */
    private static final float SWEEP = 300f;

    private final Drawable stator;
    private final Drawable rotorOn;
    private final Drawable rotorOff;
    private final int knobWidth;
    private final int knobHeight;
    private final int touchSlop;

    private boolean state;
    private int percentage;
    private RoundKnobButtonListener listener;

    private float downX, downY;
    private boolean dragging;

    public RoundKnobButton(Context context, int stator, int rotorOn, int rotorOff, int width, int height) {
        super(context);
        this.stator = context.getDrawable(stator);
        this.rotorOn = context.getDrawable(rotorOn);
        this.rotorOff = context.getDrawable(rotorOff);
        this.knobWidth = width;
        this.knobHeight = height;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(RoundKnobButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Sets on or off without calling the listener.
     */
    public void setState(boolean state) {
        this.state = state;
        invalidate();
    }

    /**
     * Sets the rotation, clamped to 0..100, without calling the listener.
     */
    public void setRotorPercentage(int percentage) {
        this.percentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(knobWidth, widthMeasureSpec), resolveSize(knobHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The knob keeps its own size and is centred in whatever space the parent gives.
        int left = (getWidth() - knobWidth) / 2;
        int top = (getHeight() - knobHeight) / 2;

        stator.setBounds(left, top, left + knobWidth, top + knobHeight);
        stator.draw(canvas);

        Drawable rotor = state ? rotorOn : rotorOff;
        rotor.setBounds(left, top, left + knobWidth, top + knobHeight);
        canvas.save();
        canvas.rotate(percentage * SWEEP / 100f - SWEEP / 2, getWidth() / 2f, getHeight() / 2f);
        rotor.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                // Keeps a scrolling parent from taking the drag away.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
                    dragging = true;
                if (dragging)
                    rotateTo(event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (!dragging)
                    performClick();
                return true;

            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A tap switches the knob on or off.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        state = !state;
        invalidate();
        if (listener != null)
            listener.onStateChange(state);
        return true;
    }

    /**
     * Turns the rotor towards the touch point: the angle is measured clockwise from the top, and a
     * point in the bottom gap goes to the nearer end.
     */
    private void rotateTo(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        angle = Math.max(-SWEEP / 2, Math.min(SWEEP / 2, angle));
        int newPercentage = (int) Math.round((angle + SWEEP / 2) * 100 / SWEEP);

        if (newPercentage != percentage) {
            percentage = newPercentage;
            invalidate();
            if (listener != null)
                listener.onRotate(percentage);
        }
    }

    public interface RoundKnobButtonListener {
        void onStateChange(boolean isOn);

        void onRotate(int percentage);
    }
}
