/*
 * Base activity that other screens extend to share app-wide behaviour. On each creation and resume
 * it hands itself to ClientUtils. Around recreation it copies the shared App state (name, mobile,
 * country, user, location, SMS balance, like flag) into the saved-instance bundle and back. It
 * also offers one-call helpers that show dialog fragments under fixed tags, so
 * updateProgressDialog and hideProgressDialog can later find the progress dialog by that tag.
 * Keyboard, drawable lookup and analytics helpers forward to system services or to App.
 */
package com.synerio.library.activities;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;

import com.synerio.library.app.App;
import com.synerio.library.data.model.User;
import com.synerio.library.dialog.ErrorDialogFragment;
import com.synerio.library.dialog.InfoDialogFragment;
import com.synerio.library.dialog.InputDialogFragment;
import com.synerio.library.dialog.ProgressDialogFragment;
import com.synerio.library.dialog.QuestionDialogFragment;
import com.synerio.library.utils.ClientUtils;

import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    /**
     * The show methods register dialogs under these tags, and the progress helpers look fragments
     * up by the same tag, so both sides depend on each value.
     */
    public final static String PROGRESS_DIALOG_FRAGMENT = "progressDialog";
    public final static String INFO_DIALOG_FRAGMENT = "infoDialog";
    public final static String INPUT_DIALOG_FRAGMENT = "inputDialog";
    public final static String QUESTION_DIALOG_FRAGMENT = "questionDialog";
    public final static String ERROR_DIALOG_FRAGMENT = "errorDialog";

    /**
     * ClientUtils.init runs inside super.onCreate of every subclass, so the client helpers are set
     * up before the subclass's own onCreate body continues.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CANDELA", this.getClass().getName() + ".onCreate");

        ClientUtils.init(this);
    }

    /**
     * Copies the shared App state into the bundle so it survives the activity being recreated;
     * every key written here must match what onRestoreInstanceState reads. Strings and the user
     * are written only when non-null, and the user travels as JSON from toJson.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d("CANDELA", "onSaveInstanceState: " + this.getClass().getName());

        App application = getBaseApplication();
        if (application.getSendBalanceCountry() != null)
            outState.putString("send_balance", application.getSendBalanceCountry());
        if (application.getMyMobile() != null)
            outState.putString("mobile", application.getMyMobile());
        if (application.getMyName() != null)
            outState.putString("name", application.getMyName());
        if (application.getCurrentUser() != null)
            outState.putString("user", application.getCurrentUser().toJson());
        // Only the two coordinates are kept; the restore step builds a new Location from them.
        if (application.getMyLocation() != null) {
            outState.putDouble("longitude", application.getMyLocation().getLongitude());
            outState.putDouble("latitude", application.getMyLocation().getLatitude());
        }
        // The SMS balance and like flag are always written, whatever their value.
        outState.putInt("saldo_sms", application.getMySMS());
        outState.putBoolean("like_required", application.getLikeRequired());
    }

    /**
     * Reads the keys written by onSaveInstanceState back into App. A missing string leaves the App
     * value untouched, while the int and boolean fall back to 0 and false when absent.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.d("CANDELA", "onRestoreInstanceState: " + this.getClass().getName());

        App application = getBaseApplication();

        if (savedInstanceState.getString("name") != null)
            application.setMyName(savedInstanceState.getString("name"));
        if (savedInstanceState.getString("send_balance") != null)
            application.setSendBalanceCountry(savedInstanceState.getString("send_balance"));
        if (savedInstanceState.getString("mobile") != null)
            application.setMyMobile(savedInstanceState.getString("mobile"));
        if (savedInstanceState.getString("user") != null)
            application.setUser(User.fromJson(savedInstanceState.getString("user")));
        // getDouble returns 0 for a missing key, so a location is restored only when both
        // coordinates are nonzero; a point with either coordinate exactly 0 is not restored.
        if (savedInstanceState.getDouble("longitude") != 0 && savedInstanceState.getDouble("latitude") != 0) {
            Location myLocation = new Location("onRestoreInstanceState");
            myLocation.setLongitude(savedInstanceState.getDouble("longitude"));
            myLocation.setLatitude(savedInstanceState.getDouble("latitude"));

            application.setMyLocation(myLocation);

            // The restored coordinates also overwrite those of the current user, including a user
            // just rebuilt from JSON above, so the user and the App location agree.
            if (application.getCurrentUser() != null) {
                application.getCurrentUser().Longitude = myLocation.getLongitude();
                application.getCurrentUser().Latitude = myLocation.getLatitude();
            }
        }
        application.setMySMS(savedInstanceState.getInt("saldo_sms"));
        application.setLikeRequired(savedInstanceState.getBoolean("like_required"));

        Log.d("CANDELA", "Restored settings: " + application);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Gives ClientUtils the activity again each time it comes back to the foreground.
        ClientUtils.resume(this);
    }

    /**
     * Both overloads do nothing when the activity has no support action bar.
     */
    public void navigateUp(boolean state, @DrawableRes int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(state);
            getSupportActionBar().setHomeAsUpIndicator(resId);
        }
    }

    public void navigateUp(boolean state) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(state);
            // The arrow is looked up by name at runtime; if no drawable has that name,
            // getIdentifier yields 0 and that id is passed on.
            getSupportActionBar().setHomeAsUpIndicator(getResourceId("ic_arrow_back_white_24dp"));
        }
    }
    
    public void showProgressDialog(String title) {
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(title);
        dialog.show(getSupportFragmentManager(), PROGRESS_DIALOG_FRAGMENT);
    }

    /**
     * Only retitles a progress dialog that is currently showing; otherwise it logs a warning and
     * the new title is lost, so it must follow a showProgressDialog that has already displayed.
     */
    public void updateProgressDialog(String title) {
        ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_FRAGMENT);
        if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing())
            dialog.updateTitle(title);
        else
            Log.w("CANDELA", "Nothing to update!");
    }

    public void showInfoDialog(String title, String message) {
        this.showInfoDialog(title, message, null);
    }

    public void showInfoDialog(String title, String message, View.OnClickListener listener) {
        InfoDialogFragment dialog = InfoDialogFragment.newInstance(title, message, listener);
        dialog.show(getSupportFragmentManager(), INFO_DIALOG_FRAGMENT);
    }

    public void showInfoDialog(String title, Spannable message, View.OnClickListener listener) {
        InfoDialogFragment dialog = InfoDialogFragment.newInstance(title, message, listener);
        dialog.show(getSupportFragmentManager(), INFO_DIALOG_FRAGMENT);
    }

    public void showInputDialog(String hint, int inputType, InputDialogFragment.OnInputFinishedListener listener) {
        InputDialogFragment dialog = InputDialogFragment.newInstance(hint, inputType, listener);
        dialog.show(getSupportFragmentManager(), INPUT_DIALOG_FRAGMENT);
    }

    public void showInputDialog(Spannable hint, int inputType, InputDialogFragment.OnInputFinishedListener listener) {
        InputDialogFragment dialog = InputDialogFragment.newInstance(hint, inputType, listener);
        dialog.show(getSupportFragmentManager(), INPUT_DIALOG_FRAGMENT);
    }

    public void showQuestionDialog(String title, String message, View.OnClickListener yesListener, View.OnClickListener noListener) {
        QuestionDialogFragment dialog = QuestionDialogFragment.newInstance(title, message, yesListener, noListener);
        dialog.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT);
    }

    public void showQuestionDialog(String title, String message, String okText, String cancelText, View.OnClickListener yesListener, View.OnClickListener noListener) {
        QuestionDialogFragment dialog = QuestionDialogFragment.newInstance(title, message, yesListener, noListener);
        // Button labels are set on the fragment after newInstance and before show, so they are in
        // place when the dialog is built.
        dialog.setAcceptText(okText);
        dialog.setCancelText(cancelText);
        dialog.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT);
    }
    
    public void showQuestionDialog(String title, Spannable message, View.OnClickListener yesListener, View.OnClickListener noListener) {
        QuestionDialogFragment dialog = QuestionDialogFragment.newInstance(title, message, yesListener, noListener);
        dialog.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT);
    }
    
    
    public void showQuestionDialog(@DrawableRes int resource, String title, Spannable message, View.OnClickListener yesListener, View.OnClickListener noListener) {
        QuestionDialogFragment dialog = QuestionDialogFragment.newInstance(resource, title, message, yesListener, noListener);
        dialog.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT);
    }
    
    public void showQuestionDialog(@DrawableRes int resource, String title, String message, View.OnClickListener yesListener, View.OnClickListener noListener) {
        QuestionDialogFragment dialog = QuestionDialogFragment.newInstance(resource, title, message, yesListener, noListener);
        dialog.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT);
    }

    public void showErrorDialog(String message) {
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message);
        dialog.show(getSupportFragmentManager(), ERROR_DIALOG_FRAGMENT);
    }

    /**
     * Dismisses any fragment found under the progress tag, whether or not its dialog is still
     * showing. Any exception from the lookup or dismissal is logged and not rethrown.
     */
    public void hideProgressDialog() {

        try {
            ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_FRAGMENT);
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing())
                dialog.dismiss();
            else if (dialog != null)
                dialog.dismiss();
            else
                Log.w("CANDELA", "Nothing to hide");
        }
        catch (Exception ex) {
            Log.w("CANDELA", "Error hideProgressDialog: " + ex.getMessage());
        }
    }

    public App getBaseApplication() {
        return (App) getApplication();
    }

    public void hideKeyboard() {
        // With no focused view there is no window token, and nothing is done.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The view must be non-null, because its window token is read directly.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Looks a drawable up by name in this app's package. getIdentifier returns 0 when no drawable
     * has that name, so -1 comes back only if the lookup throws; navigateUp(boolean) relies on
     * this for the back arrow.
     */
    public int getResourceId(String name) {
        int id = -1;
        try {
            id = getResources().getIdentifier(name, "drawable", getPackageName());
        }
        catch (Exception e) {
            Log.e("CANDELA", "Error: " + e.getMessage(), e);
        }

        return id;
    }
    

    /**
     * Both analytics methods pass their arguments unchanged to App, so subclasses need no direct
     * App reference.
     */
    public void analytics_event(String action, Map<String, Object> params) {
        getBaseApplication().analytics_event(action, params);
    }
    
    public void analytics_charge(Integer value, Integer product, Float cost, String currency, String phoneNumber) {
        getBaseApplication().analytics_charge(value, product, cost, currency, phoneNumber);
    }
}
