package se.velsalin.wemoapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round gauge that draws a value from 0 to 100 as an arc over a gray track.
 */
public class CustomGauge extends View {

    private int value = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);

        // The gauge runs clockwise over 270 degrees, starting at the lower left.
        paint.setColor(Color.parseColor("#DDDDDD"));
        canvas.drawArc(oval, 135, 270, false, paint);
        paint.setColor(Color.parseColor("#0A910F"));
        canvas.drawArc(oval, 135, 270 * value / 100f, false, paint);
    }
}
