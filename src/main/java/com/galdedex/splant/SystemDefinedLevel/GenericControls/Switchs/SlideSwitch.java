/*
 * Keeps one boolean state that performClick flips and setStatus sets quietly, and every change
 * ends in invalidate(). onDraw reads that state on each pass to pick the track colour and the
 * knob's side. onMeasure gives a 5:3 default box, and all drawing stays inside the padding.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.Switchs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob: green with the knob on the right
 * when open, grey with the knob on the left when closed. A tap flips it and reports the new
 * status (1 open, 0 closed) to the listener.
 */
public class SlideSwitch extends View {

    private static final int COLOR_OPEN = Color.rgb(76, 217, 100);
    private static final int COLOR_CLOSE = Color.rgb(204, 204, 204);

    /**
     * Reused by every onDraw pass so drawing allocates nothing; anti-aliasing smooths the rounded
     * track and the knob's edge.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean isOpen = false;
    private OnSwitchChangedListener listener;

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this the standard touch handling would not turn a tap into a performClick call.
        setClickable(true);
    }

    /**
     * Sets the status without calling the listener.
     */
    public void setStatus(boolean isOpen) {
        this.isOpen = isOpen;
        invalidate();
    }

    public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips and the listener hears the new value before super.performClick runs any
        // OnClickListener.
        isOpen = !isOpen;
        invalidate();
        if (listener != null) {
            listener.onSwitchChanged(this, isOpen ? 1 : 0);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a fixed size from the layout the switch is 50dp x 30dp.
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps an exact size from the layout and otherwise takes the default, capped
        // by an at-most limit; at density 2 the default is 100 x 60 px.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the inner height makes both track ends semicircles; with an inner height of 60 px
        // the radius is 30.
        float radius = h / 2;
        track.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);

        paint.setColor(isOpen ? COLOR_OPEN : COLOR_CLOSE);
        canvas.drawRoundRect(track, radius, radius, paint);

        // The knob centre sits one radius in from the open or closed end, and its radius is 2 px
        // smaller, so a 2 px rim of track colour shows around it; for the 60 px example the knob
        // radius is 28.
        float cx = isOpen ? track.right - radius : track.left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, track.centerY(), radius - 2, paint);
    }

    public interface OnSwitchChangedListener {
        void onSwitchChanged(SlideSwitch obj, int status);
    }
}
