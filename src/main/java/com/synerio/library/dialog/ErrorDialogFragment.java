package com.synerio.library.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synerio.library.R;

/**
 * Info dialog titled with the error string, showing one message and closing on accept.
 */
public class ErrorDialogFragment extends InfoDialogFragment {

    /**
     * No accept listener is set, so accept only closes the dialog.
     */
    public static ErrorDialogFragment newInstance(String message) {
        ErrorDialogFragment f = new ErrorDialogFragment();
        f.setText(message);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here rather than in newInstance because getString needs an attached fragment, and
        // before super so the parent's view shows this title.
        setTitle(getString(R.string.error));
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
