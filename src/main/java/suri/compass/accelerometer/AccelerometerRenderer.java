/*
 * Draws a bubble-level gauge onto a canvas from the roll and pitch held in its TiltAngles object,
 * which callers update through getTiltAngles. Each draw call recomputes a scale factor and the
 * canvas centre, loads colours and display metrics once, then paints an outer ring, a small centre
 * dot and a white bubble offset by the tilt. onSizeChanged clears the loaded flag so colours and
 * metrics are reread on the next draw.
 */
package suri.compass.accelerometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import suri.compass.R;
import suri.compass.model.TiltAngles;

public final class AccelerometerRenderer {

    private final TiltAngles tilt;
    private final Context context;
    private final Paint ringPaint;
    private final Paint dotPaint;
    private final Paint fillPaint;
    private final Path path;
    private Point center;
    private float scale;
    private int accent;
    private int green;
    private int white;
    private int black80;
    private int black50;
    private boolean colorsLoaded;
    private DisplayMetrics metrics;

    public AccelerometerRenderer(Context context) {
        this.context = context;
        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.tilt = new TiltAngles();
        this.path = new Path();
    }

    /**
     * Converts a length in the 1000-unit design space to pixels; on a 500 px wide canvas the scale
     * is 0.5, so 470 becomes 235.
     */
    private final float scaled(float value) {
        return this.scale * value;
    }

    /**
     * Must run before drawGauge, which reads metrics for the centre dot radius; the flag limits
     * resource lookups to once per size change.
     */
    private final void loadColors() {
        if (this.colorsLoaded) {
            return;
        }
        this.metrics = this.context.getResources().getDisplayMetrics();
        this.white = ContextCompat.getColor(this.context, R.color.colorWhite);
        this.black80 = ContextCompat.getColor(this.context, R.color.colorBlack80Opacity);
        this.black50 = ContextCompat.getColor(this.context, R.color.colorBlack50Opacity);
        this.accent = ContextCompat.getColor(this.context, R.color.colorAccent);
        this.green = ContextCompat.getColor(this.context, R.color.colorGreen);
        this.ringPaint.setStrokeCap(Paint.Cap.ROUND);
        this.colorsLoaded = true;
    }

    private final void drawGauge(Canvas canvas) {
        float outerR = scaled(470);
        this.ringPaint.setStyle(Paint.Style.STROKE);

        this.dotPaint.setStyle(Paint.Style.FILL);
        this.dotPaint.setShadowLayer(scaled(40.0f), 0.0f, 0.0f, this.black80);

        this.fillPaint.setStyle(Paint.Style.FILL);

        // cos(90° − angle) equals sin(angle), so each offset is 370·sin(angle) design units: a
        // pitch of 30° moves the bubble 185 units, and ±90° reaches 370, still inside the 470-unit
        // ring.
        float roll = this.tilt.getRoll();
        float pitch = this.tilt.getPitch();

        // Offset of the bubble from the centre, derived from the tilt angles.
        float x = ((float) Math.cos(Math.toRadians(90.0 - pitch))) * scaled(370.0f);
        float y = scaled(370.0f) * ((float) Math.cos(Math.toRadians(90.0 - roll)));

        // A level device shows a green ring and hides the centre dot.
        if (((int) x) == 0 && ((int) y) == 0) {
            // The int casts truncate toward zero, so offsets under one pixel on both axes count as
            // level; at scale 0.5 that means sin(angle) below about 1/185 on each axis.
            this.fillPaint.setColor(Color.TRANSPARENT);
            this.ringPaint.setShadowLayer(scaled(20.0f), 0.0f, 0.0f, this.black80);
            this.ringPaint.setColor(this.green);
        } else {
            this.ringPaint.setShadowLayer(scaled(20.0f), 0.0f, 0.0f, this.black80);
            this.ringPaint.setColor(this.accent);
            this.fillPaint.setColor(this.black50);
        }
        this.dotPaint.setColor(this.white);
        this.path.addCircle(this.center.x, this.center.y, outerR, Path.Direction.CCW);
        this.ringPaint.setStrokeWidth(scaled(10.0f));

        canvas.drawPath(this.path, this.ringPaint);
        // The centre dot radius is 2 dp from the screen density rather than the scale, so its size
        // does not grow with the canvas.
        canvas.drawCircle(this.center.x, this.center.y, 2.0f * this.metrics.density, this.fillPaint);
        // Positive pitch moves the bubble left and positive roll moves it down, since screen y
        // grows downward.
        canvas.drawCircle(this.center.x - x, this.center.y + y, scaled(60.0f), this.dotPaint);
        // The path is rebuilt every frame, so clearing it here keeps circles from piling up across
        // draws.
        this.path.reset();
    }

    public final TiltAngles getTiltAngles() {
        return this.tilt;
    }

    /**
     * Only the flag is reset; the sizes are not used, because draw reads the canvas size itself.
     */
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.colorsLoaded = false;
    }

    public final void draw(Canvas canvas) {
        // The smaller canvas side maps to 1000 design units, so the gauge keeps its proportions on
        // any aspect ratio.
        this.scale = Math.min(canvas.getWidth(), canvas.getHeight()) / 1000.0f;
        this.center = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2);
        loadColors();
        drawGauge(canvas);
    }
}
