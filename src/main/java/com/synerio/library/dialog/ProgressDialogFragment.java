/*
 * Shows a full-width dialog that cannot be cancelled, with a spinning RotateLoading indicator and
 * a message, while other work runs. newInstance stores the title in a field. onCreateView inflates
 * the layout and keeps references to the spinner and the title views. onStart widens the window,
 * colours the spinner and starts it. updateTitle changes the message while the dialog is showing.
 */
package com.synerio.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.synerio.library.R;
import com.victor.loading.rotate.RotateLoading;

public class ProgressDialogFragment extends DialogFragment {
    protected String title;
    /**
     * mLoading and mTitle are assigned only in onCreateView and stay null before it runs.
     */
    protected RotateLoading mLoading;
    protected TextView mTitle;

    public static ProgressDialogFragment newInstance(String title) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        f.setTitle(title);
        return f;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Needs onCreateView to have run, because mTitle is set there. The title is also stored in the
     * field, so a view inflated later shows the new text.
     */
    public void updateTitle(String title) {
        setTitle(title);
        mTitle.setText(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Rebuilt by the framework (rotation, restored process): the request it waits for
        // answers the old screen, which cannot hide this one, so it closes.
        if (savedInstanceState != null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CANDELA","ProgressDialogFragment.onCreateView");
        View v = inflater.inflate(R.layout.dialog_send_data, container, false);
        mLoading = (RotateLoading) v.findViewById(R.id.rotateloading);
        mTitle = v.findViewById(R.id.sending_data);
        mTitle.setText(title);
        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("CANDELA","ProgressDialogFragment.onCreateDialog");
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog!=null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // This runs on every start, so returning from the background colours and restarts the
            // spinner again.
            mLoading.setLoadingColor(getResources().getColor(R.color.recargadobleacuba));
            mLoading.start();
        }
    }
}
