// Stand-in for SpeedView's speedometer (library not served here): draws the current speed as text.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SpeedView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float speed;

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xff000000);
    }

    /** Shows the new speed at once; the stand-in does not animate over moveDuration. */
    public void speedTo(float speed, long moveDuration) {
        this.speed = speed;
        invalidate();
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setTextSize(Math.max(1, Math.min(getWidth(), getHeight()) / 3f));
        float baseline = getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2;
        canvas.drawText(String.format("%.0f", speed), getWidth() / 2f, baseline, textPaint);
    }
}
