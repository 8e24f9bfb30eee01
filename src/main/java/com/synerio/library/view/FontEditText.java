/*
 * EditText that replaces its typeface with the font asset named by the FontText typefaceAsset
 * attribute during construction, and shows errors the plain TextView way. The font is loaded after
 * the base constructor, so the text style it applied carries over to the new font; an absent
 * attribute or a failed lookup leaves the default typeface.
 */
package com.synerio.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.synerio.library.R;
import com.synerio.library.utils.FontManager;

public class FontEditText extends EditText {

    protected String mHint;

    public FontEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FontEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FontEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        if (isInEditMode()) {
            return; // Will not be able to show the font in development preview
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontText);

        if (typedArray != null) {
            String typefaceAssetPath = typedArray.getString(R.styleable.FontText_typefaceAsset);
            // A missing attribute (null) and an empty string both skip the lookup.
            if (!TextUtils.isEmpty(typefaceAssetPath)) {
                Typeface customFont = FontManager.getInstance().getFont(typefaceAssetPath);
                // Example: textStyle bold gives Typeface.BOLD here, and the asset font is then
                // shown bold.
                int style = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
                if (customFont != null) {
                    setTypeface(customFont, style);
                } else {
                    Log.d("CANDELA", String.format("Could not create a font from asset: %s", typefaceAssetPath));
                }
            }
            typedArray.recycle();
        }
    }

    /**
     * Passes through to TextView, which shows the message as a popup anchored to this field with
     * the given icon.
     */
    @Override
    public void setError(CharSequence error, Drawable icon) {
        super.setError(error, icon);
    }
}
