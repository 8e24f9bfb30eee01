/*
 * TextView that switches to the font asset named by its FontText typefaceAsset attribute, keeping
 * the style applied from the layout; the other constructors chain into the three-argument one,
 * where the font is set.
 */
package com.synerio.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.synerio.library.R;
import com.synerio.library.utils.FontManager;

public class FontTextView extends TextView {

    public FontTextView(Context context) {
        // Chains with null attrs, so only a theme-level typefaceAsset can take effect.
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        // A defStyleAttr of 0 means no default style attribute is consulted when the base class
        // reads attributes.
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (isInEditMode()) {
            return; // Will not be able to show the font in development preview
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontText);

        if (typedArray != null) {
            String typefaceAssetPath = typedArray.getString(R.styleable.FontText_typefaceAsset);
            if (!TextUtils.isEmpty(typefaceAssetPath)) {
                Typeface customFont = FontManager.getInstance().getFont(typefaceAssetPath);
                int style = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
                if (customFont != null) {
                    setTypeface(customFont, style);
                } else {
                    // A failed lookup leaves the inherited typeface in place and is only logged.
                    Log.d("CANDELA", String.format("Could not create a font from asset: %s", typefaceAssetPath));
                }
            }
            typedArray.recycle();
        }
    }
}
