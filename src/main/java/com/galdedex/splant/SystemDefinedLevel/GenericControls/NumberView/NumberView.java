/*
 * Draws a seven-segment style figure as a custom Android view, each segment a closed six-point
 * polygon. setValue turns a byte into a bit string through a helper, picks one bit per segment
 * through bitPaintIndexs, stores the results in drawBooleans and requests a redraw. onDraw then
 * calls the seven draw helpers, which fill lit segments and outline unlit ones, while visilitys
 * decides whether a segment is drawn at all. All geometry is laid out in a 120x200 reference space
 * and scaled to the view's current width and height on every draw, inside a fixed unscaled 3-unit
 * inset.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.NumberView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.galdedex.splant.SystemDefinedLevel.Utils.System_DataType_Util;

public class NumberView extends View {

    /**
     * Shared by all seven helpers, so each helper sets its own fill or stroke style right before
     * drawing, because the previous helper may have left either one.
     */
    private Paint paint;
    /**
     * Index order matches onDraw: 0 top, 1 middle, 2 bottom, 3 top-left, 4 top-right, 5
     * bottom-left, 6 bottom-right; false skips the segment entirely, not even an outline.
     */
    private boolean[] visilitys = new boolean[]{true,true,true,true,true,true,true};
    /**
     * Starts all false, so until setValue runs every visible segment is drawn as an outline.
     */
    private boolean[] drawBooleans = new boolean[7];
    /**
     * Entry i is the position, counted from the right end of the bit string, that lights segment
     * i; the default identity makes segment 0 read the last character.
     */
    private int[] bitPaintIndexs = new int[]{0,1,2,3,4,5,6};

    /**
     * Not scaled, so the outer edges stay 3 units from the view border at any size.
     */
    private final int paddingSize = 3;
    private final int drawPaintColor = Color.BLACK;

    /**
     * The constant distances in the draw helpers belong to this 120x200 space and are multiplied
     * by the actual size divided by these values.
     */
    private final int niceWidth = 120;
    private final int niceHeight = 200;

    public NumberView(Context context) {
        super(context);
        init();
    }

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NumberView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Stroke width 2 applies to outlined segments; the STROKE style set here is overwritten per
     * segment at draw time.
     */
    private void init(){
        paint = new Paint();
        paint.setColor(drawPaintColor);
        paint.setStrokeWidth(2.0f);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 设置需要展示哪些数据（最多七位）
     * @param visilitys
     */
    public void setVisilitys(boolean[] visilitys) {
        // Copies element by element only when exactly seven values are given; null or any other
        // length is silently ignored and keeps the previous flags. It does not invalidate, so the
        // change shows at the next redraw.
        if(visilitys != null && visilitys.length == this.visilitys.length){
            for (int i = 0; i < visilitys.length; i++) {
                this.visilitys[i] = visilitys[i];
            }
        }
    }

    /**
     * 设置对应位担当
     * @param bitPaintIndexs
     */
    public void setBitPaintIndexs(int[] bitPaintIndexs){
        // Same copy rule as setVisilitys. Each value must lie between 0 and the bit string length
        // minus one when setValue runs, and nothing is redrawn until then.
        if(bitPaintIndexs != null && bitPaintIndexs.length == this.bitPaintIndexs.length){
            for (int i = 0; i < bitPaintIndexs.length; i++) {
                this.bitPaintIndexs[i] = bitPaintIndexs[i];
            }
        }
    }

    /**
     * 设置填充画笔
     * @param value
     */
    public void setValue(byte value){
        String bits = System_DataType_Util.byteToBit(value);
        // Drops the first character; the rest must have at most seven characters, because i also
        // indexes the seven-entry arrays.
        bits = bits.substring(1);
        char[] bitChars = bits.toCharArray();
        for (int i = 0; i < bitChars.length; i++) {
            int index = bitPaintIndexs[i];
            // Any character other than '0' counts as lit. Example with default indexes and
            // "0000110" left after the drop: segment 0 reads position 6, '0', and is outlined;
            // segment 1 reads position 5, '1', and is filled; segment 2 reads position 4, '1', and
            // is filled.
            if(bitChars[(bitChars.length-index-1)] == '0'){
                drawBooleans[i] = false;
            } else {
                drawBooleans[i] = true;
            }
        }
        //重新绘制
        invalidate();
    }

    /**
     * 绘制头部
     * @param canvas
     */
    private void drawTop(Canvas canvas){
        //绘制第一位
        if(visilitys[0]) {
            // Size is read on every draw so the shape follows layout changes; a zero width or
            // height gives zero scale and a collapsed shape rather than an error, since the
            // divisors are nonzero constants.
            int w = getWidth() ;
            int h = getHeight();

            float paintW = w * 1.0f / niceWidth;
            float paintH = h * 1.0f / niceHeight;

            // The int casts truncate: at width 50 paintW is about 0.417, so 12 becomes 5 and 6
            // becomes 2.
            int a_xDis = (int) (12 * paintW);        //上部终点与中点
            int b_xDis = (int) (6 * paintW);         //中部终点与中点
            int c_xDis = (int) (14 * paintW);        //下部终点与中点
            int ab_yDis = (int) (6 * paintH);        //上部、中部距离
            int bc_yDis = (int) (8 * paintH);        //中部、下部距离

            // At 120x200 the points are a(15,3), b(105,3), c(9,9), d(111,9), e(17,17), f(103,17);
            // each right point is w minus its left partner's x, so the bar is mirror-symmetric
            // about the vertical center.
            Point aPoint = new Point(a_xDis + paddingSize, paddingSize);
            Point bPoint = new Point(w - aPoint.x, aPoint.y);

            Point cPoint = new Point(b_xDis + paddingSize, aPoint.y + ab_yDis);
            Point dPoint = new Point(w - cPoint.x, cPoint.y);

            Point ePoint = new Point(c_xDis + paddingSize, cPoint.y + bc_yDis);
            Point fPoint = new Point(w - ePoint.x, ePoint.y);

            // The order a, b, d, f, e, c walks round the outline without crossing: top edge, down
            // the right side, bottom edge, back up the left side.
            Path p = new Path();
            p.moveTo(aPoint.x,aPoint.y);
            p.lineTo(bPoint.x,bPoint.y);
            p.lineTo(dPoint.x,dPoint.y);
            p.lineTo(fPoint.x,fPoint.y);
            p.lineTo(ePoint.x,ePoint.y);
            p.lineTo(cPoint.x,cPoint.y);
            p.close();
            // Both branches set the style because the shared paint keeps whatever the previous
            // helper left.
            if(drawBooleans[0]) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(p,paint);
        }
    }

    /**
     * 绘制中间
     * @param canvas
     */
    private void drawMiddle(Canvas canvas){
        //绘制第二位
        if(visilitys[1]) {
            int w = getWidth() ;
            int h = getHeight();
            // Integer division, so an odd height such as 201 gives 100.
            int half_h = h / 2;

            float paintW = w * 1.0f / niceWidth;
            float paintH = h * 1.0f / niceHeight;

            int a_xDis = (int) (12 * paintW);        //上部终点与中点
            int b_xDis = (int) (6 * paintW);         //中部终点与中点
            int c_xDis = (int) (12 * paintW);        //下部终点与中点
            int ab_yDis = (int) (7 * paintH);      //上部、中部距离
            int bc_yDis = (int) (7 * paintH);      //中部、下部距离

            // Centered on half_h with 7 scaled units above and below; at 120x200 the left points
            // are a(15,93), c(9,100), e(15,107), so the bar's widest point sits exactly at half
            // height.
            Point aPoint = new Point(a_xDis + paddingSize, half_h - ab_yDis);
            Point bPoint = new Point(w - aPoint.x, aPoint.y);

            Point cPoint = new Point(b_xDis + paddingSize, half_h);
            Point dPoint = new Point(w - cPoint.x, cPoint.y);

            Point ePoint = new Point(c_xDis + paddingSize, half_h + bc_yDis);
            Point fPoint = new Point(w - ePoint.x, ePoint.y);

            Path p = new Path();
            p.moveTo(aPoint.x, aPoint.y);
            p.lineTo(bPoint.x, bPoint.y);
            p.lineTo(dPoint.x, dPoint.y);
            p.lineTo(fPoint.x, fPoint.y);
            p.lineTo(ePoint.x, ePoint.y);
            p.lineTo(cPoint.x, cPoint.y);
            p.close();
            if(drawBooleans[1]) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(p, paint);
        }
    }

    /**
     * 绘制底部
     * @param canvas
     */
    private void drawBottom(Canvas canvas){
        //绘制第三位
        if(visilitys[2]) {
            int w = getWidth() ;
            int h = getHeight();

            float paintW = w * 1.0f / niceWidth;
            float paintH = h * 1.0f / niceHeight;

            int a_xDis = (int) (14 * paintW);        //上部终点与中点
            int b_xDis = (int) (6 * paintW);         //中部终点与中点
            int c_xDis = (int) (12 * paintW);        //下部终点与中点
            int ab_yDis = (int) (8 * paintH);        //上部、中部距离
            int bc_yDis = (int) (6 * paintH);        //中部、下部距离

            // Anchored to the bottom edge: at 120x200 the rows are 183, 189 and 197 with x insets
            // 17, 9 and 15, a vertical mirror of drawTop's rows 3, 9, 17 and insets 15, 9, 17.
            Point aPoint = new Point(a_xDis + paddingSize, h - paddingSize - ab_yDis - bc_yDis);
            Point bPoint = new Point(w - aPoint.x, aPoint.y);

            Point cPoint = new Point(b_xDis + paddingSize, h - paddingSize - bc_yDis);
            Point dPoint = new Point(w - cPoint.x, cPoint.y);

            Point ePoint = new Point(c_xDis + paddingSize, h - paddingSize);
            Point fPoint = new Point(w - ePoint.x, ePoint.y);

            Path p = new Path();
            p.moveTo(aPoint.x, aPoint.y);
            p.lineTo(bPoint.x, bPoint.y);
            p.lineTo(dPoint.x, dPoint.y);
            p.lineTo(fPoint.x, fPoint.y);
            p.lineTo(ePoint.x, ePoint.y);
            p.lineTo(cPoint.x, cPoint.y);
            p.close();
            if(drawBooleans[2]) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(p, paint);
        }
    }

    /**
     * 绘制左上
     * @param canvas
     */
    private void drawTopLeft(Canvas canvas){
        //绘制第四位
        if(visilitys[3]) {
            int w = getWidth() ;
            int h = getHeight();
            int half_h = h / 2;

            float paintW = w * 1.0f / niceWidth;
            float paintH = h * 1.0f / niceHeight;

            int a_xDis = (int) (6 * paintW);        //第一个点与第五个点的X轴距离
            int b_xDis = (int) (8 * paintW);        //第二个点与第一个点的X轴距离
            int c_yDis = (int) (6 * paintH);        //第一个点距顶部的Y轴距离
            int d_yDis = (int) (12 * paintH);       //第六个点距顶部的Y轴距离
            int e_yDis = (int) (14 * paintH);        //第二个点距顶部的Y轴距离

            // A vertical bar with pointed ends: at 120x200 a(9,9), b(17,17), c(17,92), d(9,100),
            // e(3,94), f(3,15); a and d are the tips, b to c the inner edge, e to f the outer edge
            // on the left inset.
            Point aPoint = new Point(a_xDis + paddingSize, c_yDis + paddingSize);
            Point bPoint = new Point(aPoint.x + b_xDis, e_yDis + paddingSize);
            Point cPoint = new Point(bPoint.x, half_h - e_yDis + c_yDis);
            Point dPoint = new Point(aPoint.x, half_h);
            Point ePoint = new Point(paddingSize, half_h - d_yDis + c_yDis);
            Point fPoint = new Point(ePoint.x, d_yDis + paddingSize);

            Path p = new Path();
            p.moveTo(aPoint.x, aPoint.y);
            p.lineTo(bPoint.x, bPoint.y);
            p.lineTo(cPoint.x, cPoint.y);
            p.lineTo(dPoint.x, dPoint.y);
            p.lineTo(ePoint.x, ePoint.y);
            p.lineTo(fPoint.x, fPoint.y);
            p.close();
            if(drawBooleans[3]) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(p, paint);
        }
    }

    /**
     * 绘制右上端数字
     * @param canvas
     */
    private void drawTopRight(Canvas canvas){
        //绘制第五位
        if(visilitys[4]) {
            int w = getWidth() ;
            int h = getHeight();
            int half_h = h / 2;

            float paintW = w * 1.0f / niceWidth;
            float paintH = h * 1.0f / niceHeight;

            int a_xDis = (int) (6 * paintW);        //第一个点与第五个点的X轴距离
            int b_xDis = (int) (8 * paintW);        //第二个点与第一个点的X轴距离
            int c_yDis = (int) (6 * paintH);       //第一个点距顶部的Y轴距离
            int d_yDis = (int) (12 * paintH);       //第六个点距顶部的Y轴距离
            int e_yDis = (int) (14 * paintH);      //第二个点距顶部的Y轴距离

            Point aPoint = new Point(a_xDis + paddingSize, c_yDis + paddingSize);
            Point bPoint = new Point(aPoint.x + b_xDis, e_yDis + paddingSize);
            Point cPoint = new Point(bPoint.x, half_h - e_yDis + c_yDis);
            Point dPoint = new Point(aPoint.x, half_h);
            Point ePoint = new Point(paddingSize, half_h - d_yDis + c_yDis);
            Point fPoint = new Point(ePoint.x, d_yDis + paddingSize);

            // Mirrors every x about the view width, giving drawTopLeft's shape on the right: at
            // width 120 the tips move from x 9 to 111 and the inner edge from 17 to 103.
            aPoint.set(w - aPoint.x, aPoint.y);
            bPoint.set(w - bPoint.x, bPoint.y);
            cPoint.set(w - cPoint.x, cPoint.y);
            dPoint.set(w - dPoint.x, dPoint.y);
            ePoint.set(w - ePoint.x, ePoint.y);
            fPoint.set(w - fPoint.x, fPoint.y);

            Path p = new Path();
            p.moveTo(aPoint.x, aPoint.y);
            p.lineTo(bPoint.x, bPoint.y);
            p.lineTo(cPoint.x, cPoint.y);
            p.lineTo(dPoint.x, dPoint.y);
            p.lineTo(ePoint.x, ePoint.y);
            p.lineTo(fPoint.x, fPoint.y);
            p.close();
            if(drawBooleans[4]) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(p, paint);
        }
    }

    /**
     * 绘制左下端数字
     * @param canvas
     */
    private void drawBottomLeft(Canvas canvas){
        //绘制第六位
        if(visilitys[5]) {
            int w = getWidth() ;
            int h = getHeight();
            int half_h = h / 2;

            float paintW = w * 1.0f / niceWidth;
            float paintH = h * 1.0f / niceHeight;

            int a_xDis = (int) (6 * paintW);        //第一个点与第五个点的X轴距离
            int b_xDis = (int) (8 * paintW);        //第二个点与第一个点的X轴距离
            int c_yDis = (int) (6 * paintH);       //第一个点距顶部的Y轴距离
            int d_yDis = (int) (12 * paintH);       //第六个点距顶部的Y轴距离
            int e_yDis = (int) (14 * paintH);        //第二个点距顶部的Y轴距离

            // Builds the same shape as drawTopLeft before shifting it; at 120x200 the tips end at
            // y 100 and 191.
            Point aPoint = new Point(a_xDis + paddingSize, c_yDis + paddingSize);
            Point bPoint = new Point(aPoint.x + b_xDis, e_yDis + paddingSize);
            Point cPoint = new Point(bPoint.x, half_h - e_yDis + c_yDis);
            Point dPoint = new Point(aPoint.x, half_h);
            Point ePoint = new Point(paddingSize, half_h - d_yDis + c_yDis);
            Point fPoint = new Point(ePoint.x, d_yDis + paddingSize);

            // Shifts the upper-side shape down into the lower half. At 120x200 the offset is 100 -
            // 3 - 6 = 91, so the top vertex moves from y 9 to y 100. c_yDis is height-scaled like
            // the top vertex's y, so at any size the shape starts at half the height.
            int moveOffset = half_h - paddingSize - c_yDis;

            aPoint.set(aPoint.x, aPoint.y+moveOffset);
            bPoint.set(bPoint.x, bPoint.y+moveOffset);
            cPoint.set(cPoint.x, cPoint.y+moveOffset);
            dPoint.set(dPoint.x, dPoint.y+moveOffset);
            ePoint.set(ePoint.x, ePoint.y+moveOffset);
            fPoint.set(fPoint.x, fPoint.y+moveOffset);

            Path p = new Path();
            p.moveTo(aPoint.x, aPoint.y);
            p.lineTo(bPoint.x, bPoint.y);
            p.lineTo(cPoint.x, cPoint.y);
            p.lineTo(dPoint.x, dPoint.y);
            p.lineTo(ePoint.x, ePoint.y);
            p.lineTo(fPoint.x, fPoint.y);
            p.close();
            if(drawBooleans[5]) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(p, paint);
        }
    }

    /**
     * 绘制右下端数字
     * @param canvas
     */
    private void drawBottomRight(Canvas canvas){
        //绘制第七位
        if(visilitys[6]) {
            int w = getWidth() ;
            int h = getHeight();
            int half_h = h / 2;

            float paintW = w * 1.0f / niceWidth;
            float paintH = h * 1.0f / niceHeight;

            int a_xDis = (int) (6 * paintW);        //第一个点与第五个点的X轴距离
            int b_xDis = (int) (8 * paintW);        //第二个点与第一个点的X轴距离
            int c_yDis = (int) (6 * paintH);       //第一个点距顶部的Y轴距离
            int d_yDis = (int) (12 * paintH);       //第六个点距顶部的Y轴距离
            int e_yDis = (int) (14 * paintH);        //第二个点距顶部的Y轴距离

            Point aPoint = new Point(a_xDis + paddingSize, c_yDis + paddingSize);
            Point bPoint = new Point(aPoint.x + b_xDis, e_yDis + paddingSize);
            Point cPoint = new Point(bPoint.x, half_h - e_yDis + c_yDis);
            Point dPoint = new Point(aPoint.x, half_h);
            Point ePoint = new Point(paddingSize, half_h - d_yDis + c_yDis);
            Point fPoint = new Point(ePoint.x, d_yDis + paddingSize);

            // Mirror first, then shift; the mirror changes only x and the shift only y, so their
            // order does not change the result, and at 120x200 the tips land at (111,100) and
            // (111,191).
            aPoint.set(w - aPoint.x, aPoint.y);
            bPoint.set(w - bPoint.x, bPoint.y);
            cPoint.set(w - cPoint.x, cPoint.y);
            dPoint.set(w - dPoint.x, dPoint.y);
            ePoint.set(w - ePoint.x, ePoint.y);
            fPoint.set(w - fPoint.x, fPoint.y);

            // Same offset as drawBottomLeft, so both lower side segments cover the same rows.
            int moveOffset = half_h - paddingSize - c_yDis;

            aPoint.set(aPoint.x, aPoint.y+moveOffset);
            bPoint.set(bPoint.x, bPoint.y+moveOffset);
            cPoint.set(cPoint.x, cPoint.y+moveOffset);
            dPoint.set(dPoint.x, dPoint.y+moveOffset);
            ePoint.set(ePoint.x, ePoint.y+moveOffset);
            fPoint.set(fPoint.x, fPoint.y+moveOffset);

            Path p = new Path();
            p.moveTo(aPoint.x, aPoint.y);
            p.lineTo(bPoint.x, bPoint.y);
            p.lineTo(cPoint.x, cPoint.y);
            p.lineTo(dPoint.x, dPoint.y);
            p.lineTo(ePoint.x, ePoint.y);
            p.lineTo(fPoint.x, fPoint.y);
            p.close();
            if(drawBooleans[6]) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(p, paint);
        }
    }


    /**
     * Draws the three horizontal bars, then the four side bars; each helper checks its own
     * visilitys and drawBooleans entries, so this method needs no state of its own.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //绘制第一位
        drawTop(canvas);
        //绘制第二位
        drawMiddle(canvas);
        //绘制第三位
        drawBottom(canvas);
        //绘制第四位（左上）
        drawTopLeft(canvas);
        //绘制第五位（右上）
        drawTopRight(canvas);
        //绘制第六位（左下）
        drawBottomLeft(canvas);
        //绘制第七位（右下）
        drawBottomRight(canvas);
        // Called after the segments are drawn, so anything the base class draws here lands on top
        // of them.
        super.onDraw(canvas);
    }


}
