/*
 * Applies one fixed typeface to spanned text both when it is measured and when it is drawn, so
 * layout widths match the rendered glyphs.
 */
package suri.compass.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Style the text with a Typeface
 */
public final class TypefaceSpan extends MetricAffectingSpan {


    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {

        this.typeface = typeface;

    }

    private final void applyTypeface(Paint p, Typeface tf) {

        p.setTypeface(tf);

    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);

    }

    @Override
    public void updateMeasureState(TextPaint paint) {

        // Setting the typeface here as well as in updateDrawState keeps line breaks and widths in
        // step with the drawn font.
        applyTypeface(paint, typeface);

    }
}
