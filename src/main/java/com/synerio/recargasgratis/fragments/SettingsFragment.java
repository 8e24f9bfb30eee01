/*
 * Shows the settings screen (app version, stored name and mobile) and runs phone activation. The
 * activate button starts a FirebaseUI phone sign-in, and onResume, when it finds a signed-in user
 * while no mobile is stored, formats that number and hands it to verifyCode, which calls
 * DataService.validateCode. A successful validation stores the mobile and SMS balance in the base
 * application, after which updateUI hides the activation controls. The Firebase session is signed
 * out after each validation reply, on a calling-code mismatch, and whenever onResume finds no user
 * or an already stored mobile. Name edits go through a dialog and DataService.updateSettings, and
 * most steps also send diagnostic maps to DataService.activationStatus.
 */
package com.synerio.recargasgratis.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synerio.library.activities.NavigatorActivity;
import com.synerio.library.data.services.DataService;
import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.FormatUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends BaseFragment {

    /**
     * Request code given to startActivityForResult in onActivarPressed and matched in
     * onActivityResult to recognise the phone sign-in result.
     */
    private static final int RC_SIGN_IN = 123;
    /**
     * Matched in onActivityResult, where an OK result only refreshes the screen through updateUI.
     */
    private static final int VERIFY_RESULT = 0xCA;

    /**
     * Bound fields are filled by the generated binder in onCreateView and nulled again in unbind,
     * so they are null before the layout is bound.
     */
    @Bind(R.id.mi_nombre)
    protected TextView mMyName;

    @Bind(R.id.ajustes_details_version)
    protected TextView mVersion;

    @Bind(R.id.mi_celular)
    protected TextView mMyMobile;

    @Bind(R.id.activar_footer)
    protected TextView mActivarFooter;

    @Bind(R.id.button_activar)
    protected Button mActivarButton;

    @Bind(R.id.separador_buttons)
    protected View mButtonsSeparator;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CANDELA", this.getClass().getName() + ".onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CANDELA", this.getClass().getName() + ".onCreateView");

        // Inflated with a null parent, so layout attributes on the root of fragment_settings are
        // not resolved against the container; the fragment framework attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.fragment_settings, null);

        // Must come before updateUI, which dereferences the bound fields.
        ButterKnife.bind(this, v);

        ((MainActivity) getBaseActivity()).setElevation(5);

        // Fills version, name and mobile from the current application state before the first
        // display.
        updateUI();

        navigateUp(false);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("CANDELA", "Found firebase session: " + FirebaseAuth.getInstance().getCurrentUser());

        // Activation runs only when a Firebase user exists and no mobile has been stored yet;
        // otherwise the else branch reports the state, refreshes the screen and signs out.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && TextUtils.isEmpty(getBaseApplication().getMyMobile())) {
            String phoneNumber = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
            // Normalises the sign-in number to E.164, using the upper-cased SIM carrier country as
            // the default region.
            String mobile      = FormatUtils.formatPhoneE164(phoneNumber, ClientUtils.carrierCountry().toUpperCase());

            // The map always holds exactly one entry, so the isEmpty check further down never
            // rejects it. It is both merged into the status report and passed to verifyCode as the
            // validation parameters.
            HashMap<String, String> firebaseOauth = new HashMap<String, String>(){{
                put(String.valueOf(new char[]{'o','a','u','t','h','_','c','o','n','s','u','m','e','r','_','k','e','y'}), "YOUR_OAUTH_CONSUMER_KEY");
            }};

            // Raw-typed diagnostics map: each key names the expression its value came from, and
            // the "" prefix turns a null value into the text "null".
            HashMap params = new HashMap();
            params.putAll(firebaseOauth);
            params.put("FormatUtils.formatPhoneE164 (mobile)", "" + mobile);
            params.put("FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() (phoneNumber)", "" + phoneNumber);
            params.put("Country", "" + ClientUtils.carrierCountry().toUpperCase());

            // Parses the number again only to add region, validity, type and E.164 text to the
            // report; a parse failure is logged and the report goes out without those keys.
            try{
                Phonenumber.PhoneNumber parsedNumber = PhoneNumberUtil.getInstance().parse(phoneNumber, ClientUtils.carrierCountry().toUpperCase());

                params.put("PhoneNumberUtil.Region", "" + PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(parsedNumber.getCountryCode()));
                params.put("PhoneNumberUtil.IsValid", "" + PhoneNumberUtil.getInstance().isValidNumber(parsedNumber));
                params.put("PhoneNumberUtil.PhoneType", "" + PhoneNumberUtil.getInstance().getNumberType(parsedNumber));
                params.put("PhoneNumberUtil.formatted", "" + PhoneNumberUtil.getInstance().format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
            }catch(Exception e){
                Log.e("CANDELA", "Error: " + e.getLocalizedMessage());
            }

            // When formatting yields an empty result but Firebase supplied a number, the raw
            // Firebase number is used as is.
            mobile = TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(phoneNumber) ? phoneNumber : mobile;

            // The report is sent before validation, so it arrives even when the number then fails
            // the calling-code check.
            DataService.getInstance().activationStatus(params);

            if (!TextUtils.isEmpty(mobile) && !firebaseOauth.isEmpty()) {
                // The number must start with "+" followed by the carrier calling code. For
                // example, with prefix "52", "+52..." goes on to verifyCode, while "+1..." gets
                // the error dialog and a sign-out.
                if (mobile.startsWith("+" + ClientUtils.carrierPrefix())) {
                    verifyCode(mobile, firebaseOauth);
                } else {
                    // Replaces the [PHONE] and [CALLING_CODE] placeholders in the resource string
                    // with the number and the expected prefix.
                    String msgError = TextUtils.replace(getString(R.string.error_calling_code), new String[]{"[PHONE]", "[CALLING_CODE]"}, new String[]{mobile, ClientUtils.carrierPrefix()}).toString();

                    new AlertDialog.Builder(getBaseActivity())
                            .setTitle(getString(R.string.error))
                            .setMessage(msgError)
                            .setNeutralButton(R.string.aceptar, null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                    // Signing out here makes the next onResume take the else branch instead of
                    // retrying the same rejected number.
                    clearCredentials();
                }
            }else{
                // With no usable mobile, the Firebase session is kept and nothing is stored, so
                // the next onResume tries again.
                Log.d("CANDELA", "mobile is empty: " + mobile);
            }
        }else{
            // Reports why activation was skipped; both values are stringified, so a missing user
            // or mobile shows up as "null".
            Map params = new HashMap(){{
                put("FirebaseAuth.getInstance().getCurrentUser()", ""+FirebaseAuth.getInstance().getCurrentUser());
                put("getBaseApplication().getMyMobile()", ""+getBaseApplication().getMyMobile());
            }};

            DataService.getInstance().activationStatus(params);

            updateUI();
            // Also runs once a mobile is stored, so any sign-in still open at that point is
            // dropped.
            clearCredentials();
        }
    }

    /**
     * Name and mobile fall back to "" when null. The activate button, footer and separator are
     * shown together when the stored mobile is null or empty and hidden together otherwise.
     */
    private void updateUI(){
        // The version text comes from the "version" entry of the client info map.
        mVersion.setText(ClientUtils.clientInfo().get("version"));
        mMyName.setText(getBaseApplication().getMyName() != null ? getBaseApplication().getMyName() : "");
        mMyMobile.setText(getBaseApplication().getMyMobile() != null ? "" + getBaseApplication().getMyMobile() : "");

        if (TextUtils.isEmpty(getBaseApplication().getMyMobile())) {
            mActivarButton.setVisibility(View.VISIBLE);
            mActivarFooter.setVisibility(View.VISIBLE);
            mButtonsSeparator.setVisibility(View.VISIBLE);

        }else {
            mActivarButton.setVisibility(View.GONE);
            mActivarFooter.setVisibility(View.GONE);
            mButtonsSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Logs every result with its extras, then acts only on RESULT_OK. A sign-in result is merely
     * reported, because the number itself is picked up by onResume, which runs after this callback
     * when the fragment returns to the foreground.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("CANDELA", this.getClass().getName() + ".onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        Log.d("CANDELA", "data: " + data + ", " + (data != null ? data.getExtras() : "no data"));

        if (data != null && data.getExtras() != null) {
            // Each extra is logged as key, value text and value class, with "null" as the class
            // when the value is missing.
            for (String key : data.getExtras().keySet()) {
                Object v = data.getExtras().get(key);
                Log.d("CANDELA", String.format("%s %s (%s)", key, v != null ? v.toString() : "", v != null ? v.getClass().getName() : "null"));
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode){
                case RC_SIGN_IN:
                    // fromResultIntent can return null, which is why the phone-number entry below
                    // is guarded.
                    IdpResponse idpResponse = IdpResponse.fromResultIntent(data);

                    Log.d("CANDELA", "IdpResponse: " + idpResponse);

                    Map params = new HashMap(){{
                        put("IdpResponse.fromResultIntent(data)", "" + idpResponse);

                        if (idpResponse != null) {
                            put("idpResponse.getPhoneNumber()", "" + idpResponse.getPhoneNumber());
                        }
                    }};

                    DataService.getInstance().activationStatus(params);

                    break;

                case VERIFY_RESULT:
                    updateUI();
                    break;
            }
        } else {
            // A cancelled sign-in arrives here with a non-OK code: nothing is reported and the
            // screen is not refreshed.
            Log.w("CANDELA", "Warning: activity result not ok (" + resultCode + ") for request code " + requestCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d("CANDELA", this.getClass().getName() + ".onSaveInstanceState: " + outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Log.d("CANDELA", this.getClass().getName() + ".onViewStateRestored: " + savedInstanceState);
    }

    /**
     * Opens the URI from the string resource in whatever app handles ACTION_VIEW; if no app does,
     * startActivity throws and the exception is only logged.
     */
    protected void onCross1Pressed(View v){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.cross1_app)));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("CANDELA", "Error", e);
        }
    }

    protected void onCross2Pressed(View v){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.cross2_app)));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("CANDELA", "Error", e);
        }
    }

    protected void onCross3Pressed(View v){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.cross3_app)));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("CANDELA", "Error", e);
        }
    }

    /**
     * Without a SIM country, no sign-in starts, because the later formatting and calling-code
     * check depend on it. Otherwise the press is reported and the FirebaseUI phone sign-in opens
     * with Smart Lock off, returning its result under RC_SIGN_IN.
     */
    @OnClick(R.id.button_activar)
    protected void onActivarPressed(View v){
        if (TextUtils.isEmpty(ClientUtils.carrierCountry())) {
            showErrorDialog(getString(R.string.error_no_sim));

        } else {
            Map params = new HashMap(){{
                put("onActivarPressed()", "1");
            }};

            DataService.getInstance().activationStatus(params);

            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setProviders(Arrays.asList(
                                    new AuthUI.IdpConfig.Builder("phone").build()))
                            .setIsSmartLockEnabled(false).build(),
                    RC_SIGN_IN);
        }
    }

    /**
     * Asks for a single-line name. Both buttons hide the keyboard first, and OK uploads only a
     * non-empty name that differs from the stored one, so confirming the same name sends nothing.
     */
    @OnClick(R.id.mi_nombre_container)
    protected void onCambiarNombrePressed(View v){
        final EditText nameInput = new EditText(getBaseActivity());
        nameInput.setLines(1);
        nameInput.setMaxLines(1);
        nameInput.setSingleLine();

        new AlertDialog.Builder(getBaseActivity())
                .setTitle(getString(R.string.mis_datos))
                .setMessage(getString(R.string.introduce_nombre))
                .setView(nameInput)
                .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideKeyboard(nameInput);

                        String nombre = nameInput.getText().toString();

                        if(!TextUtils.isEmpty(nombre) && !nombre.equals(getBaseApplication().getMyName())){
                            upload_settings(nombre);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideKeyboard(nameInput);
                    }
                })
                .show();
    }

    /**
     * Shows progress while the name is sent. A reply with no "error" key updates the label and the
     * stored name and then confirms; failures leave the old name in place.
     */
    private void upload_settings(final String nombre) {
        showProgressDialog(getString(R.string.sending_data));

        DataService.getInstance().updateSettings(nombre, new DataService.MapListener() {
            @Override
            public void onSuccess(final Map<String, Object> map) {
                hideProgressDialog();
                // Gone from the screen (a rotation, say): its views and resources are gone too.
                if (!isAdded()) return;

                // A reply carrying "error" is treated as a failure even though it arrived through
                // onSuccess; its text is shown as is.
                if (map.containsKey("error")) {
                    showErrorDialog(map.get("error").toString());
                } else {
                    // The name in the reply takes precedence over the typed one, which is used
                    // only when the reply has no "name" entry.
                    if (map.containsKey("name")) {
                        mMyName.setText(map.get("name").toString());
                    } else {
                        mMyName.setText(nombre);
                    }

                    // The stored name is copied from the label so it always matches what is shown;
                    // the "" prefix turns the CharSequence into a String.
                    getBaseApplication().setMyName(""+mMyName.getText());

                    showInfoDialog(getString(R.string.atencion), getString(R.string.tus_datos_ok));
                }
            }

        }, new DataService.ErrorListener() {
            @Override
            public void onError(final DataService.DataServiceException e) {
                // Progress is dismissed before the isAdded check, so it is hidden even when the
                // fragment is no longer attached.
                hideProgressDialog();
                if (!isAdded()) return;

                showErrorDialog(getString(R.string.en_estos_momentos));
           }
        });
    }

    @OnClick(R.id.button_terminos)
    protected void onTerminosPressed(View v){
        // The language comes from the app-specific preferences file named by the client info "app"
        // entry and defaults to "es".
        String lang = getBaseApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), Context.MODE_PRIVATE).getString("language", "es");

        String url = "file:///android_asset/terminos.html?lang=" + lang + "&ts=" + System.currentTimeMillis();

        try {
            Intent intent = new Intent(getBaseActivity(), NavigatorActivity.class);
            intent.putExtra("url", url);

            startActivity(intent);
            // The transition applies to the activity just started, so it must follow
            // startActivity.
            getBaseActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);

        } catch (Exception e) {
            Log.e("CANDELA", "Error", e);
        }
    }

    @OnClick(R.id.button_fb)
    protected void onFbPressed(View v) {
        // Two analytics events are sent: "Intent" when sharing is requested, and "Success" only
        // from the callback. Cancel and error are logged without an event.
        analytics_event("Share", new HashMap<String, Object>() {
            {
                put("Referer", "Facebook");
                put("Action", "Intent");
            }
        });

        ((MainActivity) getBaseActivity()).shareFb(new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                analytics_event("Share", new HashMap<String, Object>() {
                    {
                        put("Referer", "Facebook");
                        put("Action", "Success");
                    }
                });

                Log.d("CANDELA", "Shared FB OK? " + result.getPostId());

                showInfoDialog(getString(R.string.gracias), getString(R.string.share_gracias));
            }

            @Override
            public void onCancel() {
                Log.d("CANDELA", "Share FB Cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("CANDELA", "Share FB Error: " + error.getMessage(), error);
            }
        });
    }

    @OnClick(R.id.button_ayuda)
    protected void onAyudaPressed(View v){
        ((MainActivity) getBaseActivity()).help();
    }

    @OnClick(R.id.button_privacidad)
    protected void onPrivacidadPressed(View v){
        // Builds the same kind of URL as the terms screen, but pointing at privacidad.html.
        String lang = getBaseApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), Context.MODE_PRIVATE).getString("language", "es");
        String url  = "file:///android_asset/privacidad.html?lang=" + lang + "&ts=" + System.currentTimeMillis();

        try {
            Intent intent = new Intent(getBaseActivity(), NavigatorActivity.class);
            intent.putExtra("url", url);

            startActivity(intent);
            getBaseActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);

        } catch (Exception e) {
            Log.e("CANDELA", "Error", e);
        }
    }

    @OnClick(R.id.button_valorar)
    protected void onValorarPressed(View v){
        // The Rate event is sent before opening the store URL, so it is counted even when no app
        // can handle the link.
        analytics_event("Rate", new HashMap<String, Object>(){{
            put("Referer", "Settings");
        }});

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_url)));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("CANDELA", "Error", e);
        }
    }

    /**
     * Signs out through AuthUI. It is called after every validation reply and on the onResume
     * paths that skip or reject activation.
     */
    private void clearCredentials() {
        Log.d("CANDELA", "Clearing Firebase Session");

        AuthUI.getInstance().signOut(getBaseActivity());
    }

    /**
     * Both listeners hide progress and sign out before the isAdded check, so the Firebase session
     * ends even if the fragment is gone when the reply arrives.
     */
    private void verifyCode(final String phoneNumber, Map<String, String> params) {
        showProgressDialog(getString(R.string.sending_data));

        DataService.getInstance().validateCode(phoneNumber, params, new DataService.MapListener() {
            @Override
            public void onSuccess(final Map<String, Object> map) {
                hideProgressDialog();
                clearCredentials();
                if (!isAdded()) return;

                // An "error" entry means nothing is stored: the mobile stays empty, and the
                // activation controls stay visible.
                if (map.containsKey("error")) {
                    showErrorDialog(map.get("error").toString());
                } else {
                    // Keeps the current balance when the reply has no "saldo_sms" entry, clamping
                    // a negative stored value to 0.
                    Integer sms = getBaseApplication().getMySMS() > 0 ? getBaseApplication().getMySMS() : 0;

                    if (map.containsKey("saldo_sms")) {
                        // Parsed as a double and then truncated, so "12", "12.0" and "12.7" all
                        // yield 12.
                        sms = Double.valueOf("" + map.get("saldo_sms")).intValue();
                    }

                    getBaseApplication().setMySMS(sms);
                    // Once the mobile is stored, onResume no longer attempts activation, and
                    // updateUI hides the activation controls.
                    getBaseApplication().setMyMobile(phoneNumber);

                    if (map.containsKey("msg")) {
                        // Uses the reply's title when present and otherwise the generic attention
                        // string.
                        String title = map.containsKey("title") ? map.get("title").toString() : getString(R.string.atencion);

                        // updateUI waits until the dialog is closed through its button, so the
                        // controls change only after the message has been read.
                        showInfoDialog(title, map.get("msg").toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                updateUI();
                            }
                        });
                    } else {
                        updateUI();
                    }
                }
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(final DataService.DataServiceException e) {
                hideProgressDialog();
                clearCredentials();
                if (!isAdded()) return;

                showErrorDialog(getString(R.string.en_estos_momentos));
            }
        });
    }
}
