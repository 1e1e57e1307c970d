/*
 * Text span that forces a given Typeface on both the measuring and drawing paint, so a font loaded
 * from the assets can be applied to part of a string.
 */
package ru.privara.privara;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span that sets a typeface from the assets.
 */
public class GMTypefaceSpan extends TypefaceSpan {

    /**
     * Held for the span's lifetime and applied each time the text is measured or drawn.
     */
    private final Typeface mTypeface;

    public GMTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // The family given to the constructor is ignored here, since this sets the typeface object
        // directly.
        paint.setTypeface(mTypeface);
    }

    /**
     * Set in measuring too, so widths computed for layout match the drawn glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
