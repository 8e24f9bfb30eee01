/*
 * Shows a full-width dialog that cannot be cancelled by back press or an outside touch, and asks
 * the user for one line of text. The factory methods store the image, title, input type and
 * listener in plain fields. onCreateView reads those fields to fill the layout and wire the two
 * buttons. onCreateDialog removes the window title and onStart widens the window. Accept hands the
 * trimmed text to the listener and closes the dialog; cancel closes it without calling the
 * listener.
 */
package com.synerio.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.synerio.library.R;

public class InputDialogFragment extends DialogFragment {
    protected String title;
    protected Spannable titleSpannable;
    /**
     * Zero means no image; only a positive resource id makes the ImageView visible.
     */
    protected int image = 0;
    /**
     * Passed unchanged to EditText.setInputType, so it takes android.text.InputType flags.
     */
    protected int inputType;
    protected OnInputFinishedListener listener;

    public static InputDialogFragment newInstance(String title, int inputType, OnInputFinishedListener listener) {
        // The String and Spannable overloads pass image 0, so dialogs made through them hide the
        // image view.
        return newInstance(0,title,inputType,listener);
    }

    public static InputDialogFragment newInstance(Spannable title, int inputType, OnInputFinishedListener listener) {
        return newInstance(0,title,inputType,listener);
    }

    /**
     * State is held in plain fields, not in arguments, so values set here are only present on the
     * instance created by this call; an instance the framework rebuilds closes itself in onCreate.
     */
    public static InputDialogFragment newInstance(int image,String title, int inputType, OnInputFinishedListener listener) {
        InputDialogFragment f = new InputDialogFragment();
        f.setImage(image);
        f.setInputType(inputType);
        f.setTitle(title);
        f.setListener(listener);
        return f;
    }

    public static InputDialogFragment newInstance(int image, Spannable title, int inputType, OnInputFinishedListener listener) {
        InputDialogFragment f = new InputDialogFragment();
        f.setImage(image);
        f.setInputType(inputType);
        f.setTitleSpannable(title);
        f.setListener(listener);
        return f;
    }

    public void setTitleSpannable(Spannable titleSpannable) {
        this.titleSpannable=titleSpannable;
    }

    public void setImage(int image) {
        this.image=image;
    }

    public void setListener(OnInputFinishedListener listener) {
        this.listener=listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this off, only the accept and cancel buttons can close the dialog.
        setCancelable(false);
        // Rebuilt by the framework (rotation, restored process): title, input type and listener
        // are gone, so the dialog closes rather than drop the input.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_input, container, false);

        rootView.findViewById(R.id.button_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.button_aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time and trimmed, so "  42 " reaches the listener as
                // "42". The dialog closes even when no listener was set.
                if(listener!=null)listener.onInput((((EditText)rootView.findViewById(R.id.input)).getText().toString()).trim());
                dismiss();
            }
        });
        ((TextView)rootView.findViewById(R.id.title)).setText(!TextUtils.isEmpty(title)? title : titleSpannable);
        ((EditText)rootView.findViewById(R.id.input)).setInputType(inputType);
        ((EditText)rootView.findViewById(R.id.input)).requestFocus();
        // The title line above shows the String title when it is non-empty and titleSpannable
        // otherwise, so a Spannable title only appears when the String title is null or empty.
        if (image>0) {
            ((ImageView)rootView.findViewById(R.id.image)).setVisibility(View.VISIBLE);
            ((ImageView)rootView.findViewById(R.id.image)).setImageResource(image);
        } else {
            ((ImageView)rootView.findViewById(R.id.image)).setVisibility(View.GONE);
        }
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, and the fragment adds its
        // view only after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog!=null) {
            // The window spans the full width and is only as tall as its content. getDialog is
            // null when the fragment is not shown as a dialog, hence the check.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

    }

    /**
     * Called at most once per dialog, with the trimmed text, and only from the accept button.
     */
    public interface OnInputFinishedListener {
        void onInput(String input);
    }
}
