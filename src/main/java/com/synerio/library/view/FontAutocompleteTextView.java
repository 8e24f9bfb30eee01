/*
 * Applies a font asset named by the FontText typefaceAsset attribute to an autocomplete field, and
 * shows any android:hint only while the field has focus. Each constructor runs the base setup
 * before init, so the inherited typeface style is known when the font is swapped in. setError
 * sends messages to the nearest TextInputLayout ancestor, or to the platform popup when there is
 * none.
 */
package com.synerio.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.AutoCompleteTextView;

import androidx.annotation.Nullable;

import com.synerio.library.R;
import com.synerio.library.utils.FontManager;
import com.google.android.material.textfield.TextInputLayout;

public class FontAutocompleteTextView extends AutoCompleteTextView {

    /**
     * Hint text read at inflation; it stays null when no hint attribute is set, and then no focus
     * listener is installed.
     */
    protected String mHint;

    public FontAutocompleteTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FontAutocompleteTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FontAutocompleteTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // Returning here also skips the hint handling, so the layout preview shows the hint at all
        // times.
        if (isInEditMode()) {
            return; // Will not be able to show the font in development preview
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FontText);

        if (typedArray != null) {
            String typefaceAssetPath = typedArray.getString(R.styleable.FontText_typefaceAsset);
            Log.d("CANDELA", "Font asset: " + typefaceAssetPath);
            if (!TextUtils.isEmpty(typefaceAssetPath)) {
                Typeface customFont = FontManager.getInstance().getFont(typefaceAssetPath);
                // Keeps the bold or italic that the base constructor applied from textStyle;
                // setTypeface with a style synthesises it if the asset font lacks it.
                int style = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
                if (customFont != null) {
                    setTypeface(customFont, style);
                } else {
                    Log.d("CANDELA", String.format("Could not create a font from asset: %s", typefaceAssetPath));
                }
            }
            typedArray.recycle();
        }

        int[] attrsArray = new int[] {
                android.R.attr.hint
        };

        typedArray = context.obtainStyledAttributes(attrs, attrsArray);
        if (typedArray !=null) {
            // Read before recycle, because a recycled TypedArray must not be used again.
            String hintAttr = typedArray.getString(0);
            typedArray.recycle();

            Log.d("CANDELA", "Hint: " + hintAttr);

            if (!TextUtils.isEmpty(hintAttr)) {
                mHint = hintAttr;

                // Hide hint by default, then when get focus it will show the hint
                setHint("");

                // A view holds one focus listener, so a caller that later sets its own replaces
                // this one and the hint then stays empty.
                setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            setHint(mHint); // Our tracked hint
                        } else {
                            setHint("");
                        }
                    }
                });
            }
        } else {
            Log.d("CANDELA", "NO Hint attr");
        }
    }

    /**
     * Shows the error on the enclosing TextInputLayout (the field sits in its inner frame), or as
     * the platform popup on this view when there is none.
     */
    @Override
    public void setError(CharSequence error, Drawable icon) {
        ViewParent inputLayout = getParent();
        while (inputLayout != null && !(inputLayout instanceof TextInputLayout)) inputLayout = inputLayout.getParent();
        if (inputLayout == null) {
            super.setError(error, icon);
            return;
        }

        ((TextInputLayout) inputLayout).setError(error);

        // Replaces all four compound drawables with the icon on the right, so a null icon clears
        // them; the icon needs its bounds set to be drawn.
        setCompoundDrawables(null, null, icon, null);
    }
}
