/*
 * AppCompatEditText that loads a font asset at inflation and saves its normal text color. For a
 * non-null message, setError tints the background and text with the error color; for null, it
 * restores the saved color. It sends the message to the nearest TextInputLayout ancestor, or else
 * to the platform popup, and records the state in mError. Compound drawables are mirrored into
 * fields so onTouchEvent can hit-test taps and tell a DrawableClickListener which side was hit;
 * setError clears them all.
 */
package com.synerio.library.view.ex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.synerio.library.R;
import com.synerio.library.utils.FontManager;
import com.google.android.material.textfield.TextInputLayout;

public class FontEditText extends AppCompatEditText {

    /**
     * True after a setError call with a non-null message, false after one with null.
     */
    private boolean mError = false;

    /**
     * Normal text color as ARGB, set in init; it stays 0 in the layout preview, where init returns
     * early.
     */
    protected int color;

    /**
     * A color resource id, not a color value: it is resolved through ContextCompat.getColor on
     * each setError call.
     */
    protected int mErrorColor = android.R.color.holo_red_dark;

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
            if (!TextUtils.isEmpty(typefaceAssetPath)) {
                Typeface customFont = FontManager.getInstance().getFont(typefaceAssetPath);
                int style = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
                if (customFont != null) {
                    setTypeface(customFont, style);
                } else {
                    Log.d("CANDELA", String.format("Could not create a font from asset: %s", typefaceAssetPath));
                }
            }
            typedArray.recycle();

            // The normal text color is captured at inflation so it can be restored when the error
            // is cleared; the current (theme) text color if unset.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                    android.R.attr.textColor
            });

            color = a.getColor(0, getCurrentTextColor());
            a.recycle();
        }
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        int[][] states = new int[][] {
                new int[]{android.R.attr.state_enabled},
                new int[]{android.R.attr.state_activated}
        };

        // Both entries use the same color, so the enabled and the activated states tint alike; a
        // null error selects the saved normal color.
        int[] colors = new int[] {
                (error != null)?ContextCompat.getColor(getContext(), mErrorColor):color,
                (error != null)?ContextCompat.getColor(getContext(), mErrorColor):color
        };

        ColorStateList myColorList = new ColorStateList(states, colors);

        // The enclosing TextInputLayout (the field sits inside its inner frame) shows the error;
        // without one it is the platform popup on this view.
        ViewParent inputLayout = getParent();
        while (inputLayout != null && !(inputLayout instanceof TextInputLayout)) inputLayout = inputLayout.getParent();

        ViewCompat.setBackgroundTintList(this, myColorList);
        // The int overload of setTextColor sets one color for every state, replacing any state
        // list from the layout.
        setTextColor((error != null)?ContextCompat.getColor(getContext(), mErrorColor):color);

        if (inputLayout == null) super.setError(error, icon);
        else ((TextInputLayout) inputLayout).setError(error);
        // Drops the icon argument and the drawables, so none of them answers a touch any more.
        setCompoundDrawables(null, null, null, null);

        mError = error != null;
        // A null error turns the layout's error display off again; TextInputLayout.setError
        // already enables it for a non-null one.
        if (inputLayout != null) ((TextInputLayout) inputLayout).setErrorEnabled(mError);
    }

    public void setErrorColor(int color) {
        this.mErrorColor = color;
    }

    public boolean isError() {
        return mError;
    }

    private Drawable drawableRight;

    private Drawable drawableLeft;
    private Drawable drawableTop;
    private Drawable drawableBottom;

    /**
     * Receives at most one side per ACTION_DOWN; with no listener set, taps on the left and right
     * drawables fall through to the text field.
     */
    private DrawableClickListener clickListener;

    /**
     * Coordinates of the last ACTION_DOWN, in view pixels; later events of the gesture do not
     * update them.
     */
    int actionX, actionY;

    /**
     * Remembers the drawables for hit testing; a cleared one (null) no longer answers a touch.
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,
                                     Drawable bottom) {
        drawableLeft = left;
        drawableRight = right;
        drawableTop = top;
        drawableBottom = bottom;

        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is tested; the checks run bottom, top, left, right, and the first hit
        // wins.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            actionX = (int) event.getX();
            actionY = (int) event.getY();

            // Bounds are the drawable's own, from 0, 0: the tap is taken relative to where TextView
            // draws it, centred between the compound paddings, on the bottom or top padding.
            int hspace = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
            // Example: width 300 and compound paddings of 20 each give hspace 260; a 40 by 40
            // drawable sits 110 in, so a tap at x 150 maps to 20; with height 100 and bottom
            // padding 10, y 70 maps to 20, inside the bounds.
            if (drawableBottom != null && drawableBottom.getBounds().contains(
                    actionX - getCompoundPaddingLeft() - (hspace - drawableBottom.getBounds().width()) / 2,
                    actionY - (getHeight() - getPaddingBottom() - drawableBottom.getBounds().height()))) {
                if (clickListener != null) {
                    clickListener.onCLick(DrawableClickListener.DrawablePosition.BOTTOM);
                }
                return super.onTouchEvent(event);
            }

            if (drawableTop != null && drawableTop.getBounds().contains(
                    actionX - getCompoundPaddingLeft() - (hspace - drawableTop.getBounds().width()) / 2,
                    actionY - getPaddingTop())) {
                if (clickListener != null) {
                    clickListener.onCLick(DrawableClickListener.DrawablePosition.TOP);
                }
                return super.onTouchEvent(event);
            }

            // The tap is compared against the drawable's own bounds as is, without subtracting any
            // padding.
            if (drawableLeft != null) {
                Rect bounds = null;
                bounds = drawableLeft.getBounds();

                // Extra touch area around the drawable, in pixels
                int x, y;
                // 13 dp rounded to pixels: at density 2.0 this is (int) 26.5 = 26.
                int extraTapArea = (int) (13 * getResources().getDisplayMetrics().density + 0.5);

                x = actionX;
                y = actionY;

                if (!bounds.contains(actionX, actionY)) {
                    x = (actionX - extraTapArea);
                    y = (actionY - extraTapArea);

                    if (x <= 0) {
                        x = actionX;
                    }

                    if (y <= 0) {
                        y = actionY;
                    }

                    // Each coordinate is pulled back by the extra area unless that reaches 0 or
                    // below, then y takes the smaller of the two. Example: bounds 0,0 to 48,48,
                    // density 2, tap at 60,40: x 34, y 14, y kept at 14, inside, so LEFT.
                    y = (x < y)?x:y;
                }

                if (bounds.contains(x, y) && clickListener != null) {
                    clickListener.onCLick(DrawableClickListener.DrawablePosition.LEFT);
                    // Marked cancelled and returned false without calling super, so the text field
                    // ignores the tap and, because the down event is unclaimed, receives no more
                    // of the gesture.
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    return false;
                }
            }

            if (drawableRight != null) {
                Rect bounds = null;
                bounds = drawableRight.getBounds();

                int x, y;
                // Here the extra area is 13 raw pixels, not scaled by density.
                int extraTapArea = 13;

                // x is the tap's distance from the right edge less the extra area. Example: width
                // 400, bounds 0,0 to 48,48, a tap at 380,30 gives x 7 and y 17, inside, so RIGHT;
                // a tap at x 395 gives -8, which is raised to 5.
                x = getWidth() - (actionX + extraTapArea);
                y = actionY - extraTapArea;

                if (x <= 0) {
                    x += extraTapArea;
                }

                if (y <= 0) {
                    y = actionY;
                }

                if (bounds.contains(x, y) && clickListener != null) {
                    clickListener.onCLick(DrawableClickListener.DrawablePosition.RIGHT);
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    return false;
                } else {
                    return super.onTouchEvent(event);
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        drawableRight = null;
        drawableBottom = null;
        drawableLeft = null;
        drawableTop = null;
        super.finalize();
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Callback for taps on a compound drawable; onCLick receives the side that was hit.
     */
    public interface DrawableClickListener {
        public static enum DrawablePosition {
            TOP,
            BOTTOM,
            LEFT,
            RIGHT
        };
        void onCLick(DrawablePosition target);
    }
}
