/*
 * Draws five green bars. While running, each draw picks random heights and schedules another
 * redraw 100 ms later. After stop, the next draw sets every bar to one-fifth height and schedules
 * no further redraws.
 */
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Stand-in for the VU meter library's VuMeterView, which no registry serves: a View that draws
 * moving level bars while running. Only the two calls PlayFragment makes are here.
 */
public class VuMeterView extends View {
    private static final int BARS = 5;
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private boolean running;

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
    }

    /** Starts the bars moving. */
    public void resume(boolean animate) {
        running = true;
        invalidate();
    }

    /** Stops the bars where they are. */
    public void stop(boolean animate) {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            float level = running ? 0.2f + 0.8f * random.nextFloat() : 0.2f;
            float left = i * barWidth * 2;
            canvas.drawRect(left, getHeight() * (1 - level), left + barWidth, getHeight(), paint);
        }
        if (running) {
            postInvalidateDelayed(100);
        }
    }
}
