/*
 * Draws the seek bar as a 270-degree arc gauge instead of the default track and thumb. Each
 * constructor sets the grey background color, the green progress color and a 100 by 100 minimum
 * size, and disables the widget. onDraw clears the default drawables, fills the view white,
 * strokes the full background arc, then strokes a second arc over it in proportion to progress
 * over max.
 */
package com.galdedex.splant.UILevel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * 功能：圆弧进度条
 */

public class CustomSeekBar extends SeekBar {
    private final int minWidth = 100;
    private final int minHeight = 100;
    /**
     * Stroke width in pixels; it is also the inset of the arc rectangle on every side, so the
     * stroke stays inside the view.
     */
    private int backgroupWidth = 12;
    private int backColor;//圆圈背景色
    private int progressColor;//进度的颜色

    public CustomSeekBar(Context context)
    {
        super(context);

        backColor = Color.parseColor("#ffededed");
        progressColor = Color.parseColor("#ff78bd1f");
        setMinimumWidth(minWidth);
        setMinimumHeight(minHeight);
        // Disabled, so the bar only shows progress set in code and does not respond to touch.
        setEnabled(false);
    }
    public CustomSeekBar (Context context, AttributeSet attrs)
    {
        super(context, attrs);

        backColor = Color.parseColor("#ffededed");
         progressColor = Color.parseColor("#ff78bd1f");
        setMinimumWidth(minWidth);
        setMinimumHeight(minHeight);
        setEnabled(false);

    }
    public CustomSeekBar (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        backColor = Color.parseColor("#ffededed");
        progressColor = Color.parseColor("#ff78bd1f");
        setMinimumWidth(minWidth);
        setMinimumHeight(minHeight);
        setEnabled(false);

    }
    public CustomSeekBar (Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        backColor = Color.parseColor("#ffededed");
        progressColor = Color.parseColor("#ff78bd1f");
        setMinimumWidth(minWidth);
        setMinimumHeight(minHeight);
        setEnabled(false);

    }
    public void setBackgroupWidth(int Width)
    {
        backgroupWidth = Width;
        // Redraws at once so the new stroke width and inset take effect.
        invalidate();
    }
    /**
     * Does not invalidate, so the new color appears only at the next redraw.
     */
    public void setProgressColor(int progressColor){this.progressColor = progressColor;}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Removing the default thumb and track leaves only the arcs drawn below.
        setThumb(null);
        setProgressDrawable(null);
        int width = this.getWidth();
        int height = this.getHeight();
        // rect是一个绘制圆弧的矩形区域
        RectF rect = new RectF();
        rect.left = this.backgroupWidth;
        rect.top = this.backgroupWidth;
        rect.right = width-this.backgroupWidth;
        rect.bottom = height-this.backgroupWidth;
        Paint paint_bg = new Paint();
        paint_bg.setColor(this.backColor);
        paint_bg.setStrokeWidth(this.backgroupWidth);
        paint_bg.setAntiAlias(true);
        canvas.drawColor(Color.WHITE);
        paint_bg.setStyle(Paint.Style.STROKE);
        // Starts at 135 degrees, clockwise from three o'clock, and sweeps 270 to end at 45,
        // leaving a gap at the bottom.
        canvas.drawArc(rect, 135, 270, false, paint_bg);

        int progress = this.getProgress();
        int max = this.getMax();
        // For example, progress 50 with max 100 gives 50 × 270 / 100 = 135 degrees, half the arc.
        int value =(int)(progress*270.0f/max);
        // Reuses the same paint, so the stroke width and style match the background arc.
        paint_bg.setColor(this.progressColor);
        canvas.drawArc(rect, 135, value, false, paint_bg);
    }
}
