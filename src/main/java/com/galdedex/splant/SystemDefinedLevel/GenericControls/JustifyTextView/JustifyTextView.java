/*
 * Draws the text itself instead of through TextView. For each layout line it trims trailing
 * blanks, then either draws the line as it is or draws it character by character with an equal gap
 * after each character.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.JustifyTextView;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that stretches every wrapped line to the full width by spreading the spare space
 * evenly between its characters (after any leading blanks). The last line of each paragraph (before a newline or at the
 * end) keeps its natural width. Line breaks and height come from the TextView's own layout.
 */
public class JustifyTextView extends TextView {

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) {
            // Before the first layout there are no lines to place, so the default drawing is used.
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // State changes do not update the paint's color, so it is taken from the current text
        // color on every draw.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        String text = getText().toString();
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();

        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            float y = getPaddingTop() + layout.getLineBaseline(i);
            // Checked before trimming, because trimming removes the '\n' that marks the end of a
            // paragraph.
            boolean paragraphEnd = i == layout.getLineCount() - 1 || text.charAt(end - 1) == '\n';

            // Trailing line breaks and the blanks the wrap left at the end are not drawn.
            while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            String line = text.substring(start, end);
            // A line shorter than two characters would give a zero divisor below.
            if (paragraphEnd || line.length() < 2) {
                canvas.drawText(line, left, y, paint);
                continue;
            }

            // Leading blanks (a paragraph's indent) keep their own width and get no extra space.
            int indent = 0;
            // Stops two characters short of the end, so at least two characters remain and the
            // divisor is at least 1.
            while (indent < line.length() - 2 && line.charAt(indent) == ' ') {
                indent++;
            }
            // Example: "  hello" has indent 2, so its 5 letters get 4 gaps; 40 px of spare width
            // gives 10 px per gap.
            float gap = (width - paint.measureText(line)) / (line.length() - indent - 1);
            float x = left + paint.measureText(line, 0, indent);
            for (int j = indent; j < line.length(); j++) {
                String ch = String.valueOf(line.charAt(j));
                canvas.drawText(ch, x, y, paint);
                x += paint.measureText(ch) + gap;
            }
        }
    }
}
