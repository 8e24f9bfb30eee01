/*
 * Shows a yes/no dialog that cannot be cancelled, with an optional image, title and button labels,
 * and sends each button press to its own optional listener before closing. The factory methods set
 * the image, the title, either plain or spannable text, and both listeners. setAcceptText and
 * setCancelText are called separately after newInstance, and they must be called before the view
 * is created, because only onCreateView reads them. onCreateDialog removes the window title and
 * onStart widens the window.
 */
package com.synerio.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.synerio.library.R;

public class QuestionDialogFragment extends DialogFragment {
    protected String title;
    protected String text;
    protected Spannable textSpannable;
    /**
     * When acceptText or cancelText is null or empty, the button keeps the label from the layout.
     */
    protected String acceptText;
    protected String cancelText;
    protected View.OnClickListener listenerYes;
    protected View.OnClickListener listenerNo;
    protected int image = 0;

    /**
     * Both overloads without an image pass 0, which hides the image view.
     */
    public static QuestionDialogFragment newInstance(String title, String text,  View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        return newInstance(0,title,text,listenerYes,listenerNo);
    }

    public static QuestionDialogFragment newInstance(String title, Spannable textSpannable,  View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        return newInstance(0,title,textSpannable,listenerYes,listenerNo);
    }

    public static QuestionDialogFragment newInstance(int image, String title, String text,  View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        QuestionDialogFragment f = new QuestionDialogFragment();
        f.setImage(image);
        f.setText(text);
        f.setTitle(title);
        f.setListenerYes(listenerYes);
        f.setListenerNo(listenerNo);
        return f;
    }

    public static QuestionDialogFragment newInstance(int image, String title, Spannable textSpannable,  View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        QuestionDialogFragment f = new QuestionDialogFragment();
        f.setImage(image);
        f.setTextSpannable(textSpannable);
        f.setTitle(title);
        f.setListenerYes(listenerYes);
        f.setListenerNo(listenerNo);
        return f;
    }

    public void setTextSpannable(Spannable textSpannable) {
        this.textSpannable=textSpannable;
    }

    public void setImage(int image) {
        this.image=image;
    }

    public void setListenerYes(View.OnClickListener listenerYes) {
        this.listenerYes=listenerYes;
    }

    public void setListenerNo(View.OnClickListener listenerNo) {
        this.listenerNo=listenerNo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Only read in onCreateView, so a change made after the dialog is shown does not reach the
     * button.
     */
    public void setAcceptText(String acceptText) {
        this.acceptText = acceptText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Rebuilt by the framework (rotation, restored process): texts and listeners are gone, so
        // the dialog closes rather than answer with nothing.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_option, container, false);

        Log.d("CANDELA","Accept=" + acceptText + ",Cancel=" + cancelText);
        // The label is replaced only when it is non-empty, so passing an empty string keeps the
        // default label.
        if (!TextUtils.isEmpty(acceptText))
            ((Button)v.findViewById(R.id.button_aceptar)).setText(acceptText);
        v.findViewById(R.id.button_aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives the clicked button view. The callback runs first and the
                // dismiss follows, and the dismiss runs even when the listener is null.
                if (listenerYes!=null)listenerYes.onClick(view);
                dismiss();
            }
        });
        if (!TextUtils.isEmpty(cancelText))
            ((Button)v.findViewById(R.id.button_cancelar)).setText(cancelText);
        // The cancel button follows the same order: it calls the optional listener, then
        // dismisses.
        v.findViewById(R.id.button_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listenerNo!=null)listenerNo.onClick(view);
                dismiss();
            }
        });
        ((TextView)v.findViewById(R.id.title)).setText(title);
        ((TextView)v.findViewById(R.id.title)).setVisibility(TextUtils.isEmpty(title)? View.GONE : View.VISIBLE);
        ((TextView)v.findViewById(R.id.text)).setText(!TextUtils.isEmpty(text)? text : textSpannable);
        // Above this, the title view is hidden when the title is empty. The body shows the String
        // text when it is non-empty and falls back to textSpannable otherwise. The image shows
        // only for a positive resource id.
        if (image>0) {
            ((ImageView)v.findViewById(R.id.image)).setVisibility(View.VISIBLE);
            ((ImageView)v.findViewById(R.id.image)).setImageResource(image);
        } else {
            ((ImageView)v.findViewById(R.id.image)).setVisibility(View.GONE);
        }
        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature is requested here, before the fragment adds its content view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog!=null) {
            // The window fills the width and wraps its height; there is no dialog when the
            // fragment is used as a plain fragment.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

    }
}
