// Stand-in for the LinearTimer library, which no registry serves: a ring on which LinearTimer draws
// the arc of the time that has run.
package io.github.krtkush.lineartimer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a dark grey ring centred in the view, its radius capped to fit inside, and a white arc
 * from the top, clockwise through the angle setAngle gives.
 */
public class LinearTimerView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float radiusPx;
    private float angle;

    public LinearTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(stroke);
        ring.setColor(Color.DKGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setColor(Color.WHITE);
    }

    public void setCircleRadiusInDp(int radiusInDp) {
        radiusPx = radiusInDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(radiusPx, Math.min(getWidth(), getHeight()) / 2f - ring.getStrokeWidth());
        bounds.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        canvas.drawOval(bounds, ring);
        canvas.drawArc(bounds, -90, angle, false, arc);
    }
}
