/*
 * Stretches the text to fill the box between its two points. The font size is set from the box
 * height, then the horizontal scale from the box width, and the text is drawn from the box's left
 * edge near its bottom. The string lives in the serialized path, and a double tap opens a dialog
 * holding this shape.
 */
package com.bellalia.wb.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.bellalia.wb.SelectTextDialog;
import com.bellalia.wb.WBViewBase;

import org.bellalia.common.model.SerializablePoint;

public class ShapeText extends ShapeComplexBase {

    private static final long serialVersionUID = 1L;

    /**
     * Adjust the font size to fit the height of the rect.
     * 
     * @param paint
     * @param text
     * @param height
     */
    void adjustTextSize(Paint paint, String text, int height) {
        // Measures at size 100 and scales linearly: a 50-pixel-high box with text 70 pixels tall
        // at size 100 gives a size of about 71.4.
        paint.setTextSize(100);
        paint.setTextScaleX(1.f);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float scaledTextSize = (float) height / (bounds.bottom - bounds.top) * 100;
        paint.setTextSize(scaledTextSize);        
    }

    private int mTextBaseline;

    /**
     * Adjust the text scale to fit the length of the rect.
     * After performing {@link #adjustTextSize(Paint, String, int)},
     * the text is already fit to its height.
     * 
     * @param paint
     * @param text
     * @param height
     * @param width
     */
    void adjustTextScale(Paint paint, String text, int height, int width) {
        paint.setTextScaleX(1.f);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.right - bounds.left;        
        int textHeight = bounds.bottom - bounds.top;
        mTextBaseline = bounds.bottom + (height - textHeight)/2;
        // Relies on the size already set by adjustTextSize; a box 300 wide with text measuring 200
        // gives a scale of 1.5.
        paint.setTextScaleX((float)width / (float)textWidth);
    }

    @Override
    void drawOp(Canvas canvas, SerializablePoint first, SerializablePoint last, Paint paint2) {
        Paint textPaint = new Paint(paint2);
        // Same two points as first and last, since the list holds only those.
        Rect enclosingRect = calcEnclosingRect(false);
        int height = enclosingRect.height();
        int width = enclosingRect.width();

        adjustTextSize(textPaint, getText(), height);
        adjustTextScale(textPaint, getText(), height, width);

        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setStyle(Paint.Style.FILL);
        float descent = textPaint
                .descent();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float above = fm.bottom - fm.descent;
        // The baseline is the box bottom, moved up by the descent and down by the gap between the
        // font's bottom and its descent.
        canvas.drawText(getText(), enclosingRect.left, enclosingRect.bottom
                - descent + above, textPaint);
    }

    @Override
    public void onDoubleTap(MotionEvent e, Context context, WBViewBase wbViewBase) {
        SelectTextDialog dialog = new SelectTextDialog(context);
        dialog.setShapeText(this);
        dialog.show();
    }

    public void setText(String text) {
        // Kept in the serialized path, so the text travels with the shape.
        serializablePath.putText(text);
    }

    public String getText() {
        return serializablePath.getText();
    }
}
