/*
 * Exercises the library's font views in a themed context. One test checks where setError shows its
 * message, which depends on whether the field sits in a TextInputLayout, and that clearing it
 * restores the text colour. The other checks how FontEditText turns taps into compound-drawable
 * clicks, and that an error stops them.
 */
package com.synerio.library.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.synerio.library.R;
import com.synerio.library.view.ex.FontEditText;
import com.synerio.library.view.ex.FontEditText.DrawableClickListener.DrawablePosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FontViewsTest {

    /**
     * The material TextInputLayout is built from this themed context rather than the bare
     * application.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void anErrorShowsOnTheEnclosingInputLayoutOrOnTheFieldAndClearingItRestoresTheText() {
        TextInputLayout layout = new TextInputLayout(context);
        FontAutocompleteTextView inLayout = new FontAutocompleteTextView(context);
        layout.addView(inLayout);
        // For a field inside a TextInputLayout, the error is shown by the layout.
        inLayout.setError("Obligatorio");
        assertEquals("Obligatorio", layout.getError().toString());

        FrameLayout frame = new FrameLayout(context);
        FontAutocompleteTextView inFrame = new FontAutocompleteTextView(context);
        FontEditText field = new FontEditText(context);
        frame.addView(inFrame);
        frame.addView(field);
        // Inside a plain FrameLayout, the field itself keeps the error.
        inFrame.setError("Obligatorio");
        assertEquals("Obligatorio", inFrame.getError().toString());
        // The colour is taken before the error so the test can check that setError(null) brings it
        // back.
        int textColor = field.getCurrentTextColor();
        field.setError("Obligatorio");
        assertEquals("Obligatorio", field.getError().toString());
        field.setError(null);
        assertEquals(textColor, field.getCurrentTextColor());
    }

    /**
     * setCompoundDrawables uses these 20 by 20 bounds as given, which fixes where the taps must
     * land.
     */
    private static Drawable square() {
        Drawable drawable = new ColorDrawable(0xFF0D47A1);
        drawable.setBounds(0, 0, 20, 20);
        return drawable;
    }

    private static void tap(FontEditText field, int x, int y) {
        // Sends only ACTION_DOWN at (x, y), with down and event times of 0.
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void tapsOnTheDrawablesAreTakenWhereTheyAreDrawnUntilAnErrorClearsThem() {
        TextInputLayout layout = new TextInputLayout(context);
        FontEditText field = new FontEditText(context);
        layout.addView(field);
        List<DrawablePosition> taps = new ArrayList<>();
        field.setDrawableClickListener(taps::add);
        // Left and top drawables; right and bottom are left empty.
        field.setCompoundDrawables(square(), square(), null, null);
        field.layout(0, 0, 200, 100);

        // The horizontal centre of the content area, where the top drawable is drawn; for 200
        // wide, left padding plus half the space between paddings.
        int middle = field.getCompoundPaddingLeft() + (200 - field.getCompoundPaddingLeft() - field.getCompoundPaddingRight()) / 2;
        tap(field, middle, field.getPaddingTop() + 5);
        // (5, 5) falls inside the left drawable, away from the centred top one, so the taps come
        // out as TOP then LEFT.
        tap(field, 5, 5);
        assertEquals(Arrays.asList(DrawablePosition.TOP, DrawablePosition.LEFT), taps);

        // After an error the same two taps add nothing, so the size stays at 2.
        field.setError("Obligatorio");
        tap(field, middle, field.getPaddingTop() + 5);
        tap(field, 5, 5);
        assertEquals(2, taps.size());
    }
}
