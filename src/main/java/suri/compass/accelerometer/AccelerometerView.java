/*
 * Hosts an AccelerometerRenderer, forwarding onDraw and onSizeChanged to it and exposing its
 * TiltAngles through getSensorValue so other code can write the angles the renderer reads. While
 * attached to a window, a Handler loop invalidates the view about every 33 ms, roughly 30 frames a
 * second, so new angles show without explicit invalidate calls; detaching cancels the loop.
 * Measuring derives both sizes from the width spec and whether the screen is tall.
 */
package suri.compass.accelerometer;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import suri.compass.model.TiltAngles;

public class AccelerometerView extends View {

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * view.
     */
    private final Handler handler = new Handler();
    // Redraws the view roughly every 33 ms while it is attached.
    private final Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
            // Removing any queued copy before reposting keeps one pending redraw even if the task
            // was posted more than once.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 33);
        }
    };
    private AccelerometerRenderer renderer;
    private boolean tallScreen;

    public AccelerometerView(Context context) {
        super(context);
        init(context);
    }

    public AccelerometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AccelerometerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context aContext) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the whole display, not the view: 1080×2340 gives about 2.17 and counts as tall,
        // 1200×1600 gives 1.33 and does not.
        final float aspectRatio = ((float) metrics.heightPixels) / metrics.widthPixels;
        tallScreen = aspectRatio > 1.4f;
        renderer = new AccelerometerRenderer(aContext);
    }

    public TiltAngles getSensorValue() {
        return renderer.getTiltAngles();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(redrawTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before super so no redraw is queued for a detached view.
        handler.removeCallbacks(redrawTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas aCanvas) {
        super.onDraw(aCanvas);
        renderer.draw(aCanvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        final int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        final float widthFactor = tallScreen ? 1f : 0.8f;
        int desiredWidth = (int) (specSizeW * widthFactor);
        // Height also comes from the width spec: a width spec of 1000 px asks for 860 px of
        // height, and for 1000 or 800 px of width depending on tallScreen.
        int desiredHeight = (int) (specSizeW * 0.86f);
        int finalWidth = specSizeW;
        int finalHeight = specSizeH;
        // EXACTLY keeps the spec size, AT_MOST caps the desired size at it, and UNSPECIFIED takes
        // the desired size as is.
        if (specModeW != MeasureSpec.EXACTLY) {
            finalWidth = (specModeW == MeasureSpec.AT_MOST) ? Math.min(desiredWidth, specSizeW) : desiredWidth;
        }
        if (specModeH != MeasureSpec.EXACTLY) {
            finalHeight = (specModeH == MeasureSpec.AT_MOST) ? Math.min(desiredHeight, specSizeH) : desiredHeight;
        }
        setMeasuredDimension(finalWidth, finalHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderer.onSizeChanged(w, h, oldw, oldh);
    }

}
