/*
 * Gives fragments shortcuts to helpers of the hosting activity: navigation, the keyboard, view
 * lookup, progress, info, input, question and error dialogs, and analytics. Each method gets the
 * activity through getBaseActivity and forwards the call unchanged. When the fragment is not
 * attached, a method does nothing or returns null. The class holds no state of its own.
 */
package com.synerio.library.fragments;

import android.text.Spannable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.synerio.library.activities.BaseActivity;
import com.synerio.library.app.App;
import com.synerio.library.dialog.InputDialogFragment;

import java.util.Map;

public class BaseFragment extends Fragment {

    /**
     * getActivity returns null when the fragment is detached. A non-null activity is cast to
     * BaseActivity, so hosting this fragment in any other activity throws ClassCastException on
     * the first helper call.
     */
    protected BaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        if (activity!=null) return (BaseActivity) activity;
        else return null;
    }

    /**
     * The flag is forwarded unchanged; its effect is defined by BaseActivity.navigateUp.
     */
    public void navigateUp(boolean moveTaskToBack) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.navigateUp(moveTaskToBack);
    }

    /**
     * This variant also passes a drawable resource for the up icon.
     */
    public void navigateUp(boolean moveTaskToBack, @DrawableRes int icon) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.navigateUp(moveTaskToBack,icon);
    }

    /**
     * Returns null when detached, so callers must check the result before using it.
     */
    protected App getBaseApplication() {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) return activity.getBaseApplication();
        else return null;
    }

    public void hideKeyboard() {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.hideKeyboard();
    }
    public void hideKeyboard(View v) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.hideKeyboard(v);
    }

    public void showKeyboard(View v) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showKeyboard(v);
    }

    /**
     * Searches the whole view tree of the activity, not only this fragment's view. Returns null
     * when detached or when no view has the id.
     */
    public View findViewById(int id) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) return activity.findViewById(id);
        else return null;
    }

    /**
     * Pair each call with hideProgressDialog; the activity owns the dialog instance.
     */
    protected void showProgressDialog(String title) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showProgressDialog(title);
    }

    /**
     * Passes a null close callback, so closing the info dialog triggers nothing.
     */
    protected void showInfoDialog(String title, String text) {
        showInfoDialog(title, text, null);
    }

    protected void showInfoDialog(String title, String text, View.OnClickListener close_callback) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showInfoDialog(title,text,close_callback);
    }

    protected void showInfoDialog(String title, Spannable text, View.OnClickListener close_callback) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showInfoDialog(title,text,close_callback);
    }

    /**
     * The listener is handed through to the activity, which receives the trimmed input on accept.
     */
    public void showInputDialog(String title, int inputType, InputDialogFragment.OnInputFinishedListener listener) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showInputDialog(title,inputType,listener);
    }

    public void showInputDialog(Spannable title, int inputType, InputDialogFragment.OnInputFinishedListener listener) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showInputDialog(title,inputType,listener);
    }

    protected void showQuestionDialog(String title, String text, View.OnClickListener positive_callback, View.OnClickListener negative_callback) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showQuestionDialog(title,text,positive_callback,negative_callback);
    }

    /**
     * This overload lets callers replace the default button labels; the others leave the labels to
     * the activity.
     */
    protected void showQuestionDialog(String title, String text, String positive_text, String negative_text, View.OnClickListener positive_callback, View.OnClickListener negative_callback) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showQuestionDialog(title,text,positive_text,negative_text,positive_callback,negative_callback);
    }

    protected void showQuestionDialog(int image, String title, String text, View.OnClickListener positive_callback, View.OnClickListener negative_callback) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showQuestionDialog(image,title,text,positive_callback,negative_callback);
    }

    protected void showQuestionDialog(int image, String title, Spannable text, View.OnClickListener positive_callback, View.OnClickListener negative_callback) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showQuestionDialog(image,title,text,positive_callback,negative_callback);
    }

    /**
     * Like the other helpers, this is dropped silently when no activity is attached.
     */
    protected void showErrorDialog(String text) {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.showErrorDialog(text);
    }


    /**
     * Safe to call after detachment; in that case it does nothing.
     */
    protected void hideProgressDialog() {
        BaseActivity activity = getBaseActivity();
        if (activity!=null) activity.hideProgressDialog();
    }

    protected void analytics_event(String event, Map<String, Object> data) {
        // The attachment check comes first because getBaseApplication returns null when the
        // fragment is detached, so the event is dropped instead of being called on null.
        if (getBaseActivity()!=null) getBaseApplication().analytics_event(event,data);
    }

    protected void analytics_charge(Integer value, Integer product, Float cost, String currency, String phoneNumber) {
        // All values are boxed types, so null can be passed and reaches the application unchanged.
        if (getBaseActivity()!=null) getBaseApplication().analytics_charge(value,product,cost,currency,phoneNumber);
    }
}
