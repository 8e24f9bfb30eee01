package com.synerio.library.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synerio.library.R;

/**
 * Message dialog with a single accept button; the optional listener runs before it closes. It
 * shares the option layout and behaviour of QuestionDialogFragment, with the cancel button hidden.
 */
public class InfoDialogFragment extends QuestionDialogFragment {

    /**
     * The listener may be null; accept then only closes the dialog.
     */
    public static InfoDialogFragment newInstance(String title, String text, View.OnClickListener listener) {
        InfoDialogFragment f = new InfoDialogFragment();
        f.setTitle(title);
        f.setText(text);
        f.setListenerYes(listener);
        return f;
    }

    /**
     * Takes styled text, such as spans made with CustomTypefaceSpan, where the other factory takes
     * plain text.
     */
    public static InfoDialogFragment newInstance(String title, Spannable textSpannable, View.OnClickListener listener) {
        InfoDialogFragment f = new InfoDialogFragment();
        f.setTitle(title);
        f.setTextSpannable(textSpannable);
        f.setListenerYes(listener);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Done after super has inflated the shared layout, since the button exists only once that
        // view is built.
        v.findViewById(R.id.button_cancelar).setVisibility(View.GONE);
        return v;
    }
}
