/*
 * Draws and measures spanned text with a font asset through one helper, so the measured widths
 * match the drawn glyphs.
 */
package com.synerio.library.utils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws its text with a font from the assets, through FontManager.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final String mAssetPath;

    public CustomTypefaceSpan(String assetPath) {
        mAssetPath = assetPath;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        // FontManager.init must have run first; a font that fails to load leaves the paint's
        // typeface as it was.
        Typeface font = FontManager.getInstance().getFont(mAssetPath);
        if (font != null) paint.setTypeface(font);
    }
}
