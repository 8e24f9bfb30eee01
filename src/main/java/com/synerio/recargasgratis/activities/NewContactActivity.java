/*
 * Collects a contact name and a mobile number for the region given by the country string resource,
 * and returns them to the caller. onCreate sets the flag, the dialing-code label, an
 * example-number hint and an as-you-type formatter for that region. Accepting validates both
 * fields with libphonenumber and asks the user to confirm the internationally formatted number.
 * Only after that confirmation does it finish with RESULT_OK, carrying the name and the E.164
 * number. The cancel button and back both finish with RESULT_CANCELED.
 */
package com.synerio.recargasgratis.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synerio.library.activities.BaseActivity;
import com.synerio.library.utils.PhoneNumberFormattingTextWatcher;
import com.synerio.recargasgratis.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class NewContactActivity extends BaseActivity {

    @Bind(R.id.celular)
    protected EditText mTextFieldCelular;
    @Bind(R.id.destinatario)
    protected EditText mTextFieldNombre;
    @Bind(R.id.country_flag)
    protected ImageView mCountryFlag;
    @Bind(R.id.country_code)
    protected TextView mCountryCode;

    /**
     * Region code read from the country resource. It is used for parsing, formatting, the
     * formatter and the flag drawable name.
     */
    protected String mCountryIsoCode;
    protected String mFormmatedNumberInternational;
    /**
     * E.164 form of the accepted number. aceptar sets it before showing the confirmation dialog,
     * and aceptar_close reads it afterwards.
     */
    protected String mFormmatedNumberE164;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_contact);
        ButterKnife.bind(this);
        mCountryIsoCode = getString(R.string.country);
        // Attaching a listener makes the root view clickable; its handler only logs.
        if( findViewById(R.id.root_node) != null ) {
            Log.d("CANDELA", "[ROOT FOUND]");
            findViewById(R.id.root_node).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.d("CANDELA", "[ROOT CLICK]");
                }
            });
        }
        mTextFieldNombre.requestFocus();
        // The keyboard is opened 50 ms later, after the focus request has taken effect.
        mTextFieldNombre.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mTextFieldNombre);
            }
        }, 50);
        // Looks up the drawable flag_<code> in lower case, e.g. country "AR" gives flag_ar.
        final int flagId = getResourceId("flag_" + mCountryIsoCode.toLowerCase());
        Log.d("CANDELA", "Flag ID: " + flagId);
        // 0 (no drawable flag_<code>) or -1 (lookup failed) means a generic flag is shown.
        if(flagId > 0) {
            mCountryFlag.setImageResource(flagId);
        } else {
            mCountryFlag.setImageResource(R.drawable.flag_unknown);
        }
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // A library sample mobile number for the region supplies the calling code for the label
        // and the international layout for the hint.
        final Phonenumber.PhoneNumber exampleNumber = phoneUtil.getExampleNumberForType(mCountryIsoCode, PhoneNumberUtil.PhoneNumberType.MOBILE);
        mCountryCode.setText("(+" + exampleNumber.getCountryCode() + ")");
        mTextFieldCelular.setHint(phoneUtil.format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        // Reformats the number as it is typed, using the same region.
        mTextFieldCelular.addTextChangedListener(new PhoneNumberFormattingTextWatcher(mCountryIsoCode));
    }

    @OnClick(R.id.button_cancelar)
    protected void onCancelarPressed(final View view) {
        cancel();
    }

    @OnClick(R.id.button_aceptar)
    protected void onAceptarPressed(final View view) {
        aceptar();
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the same path as the cancel button, so every exit other than accept
        // closes with RESULT_CANCELED and the slide-down animation.
        cancel();
    }

    private void cancel() {
        hideKeyboard();
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    private void aceptar_close() {
        // Reuses the launching intent as the result, so any extras the caller sent come back along
        // with nombre and mobile.
        final Intent intent = getIntent();
        intent.putExtra("nombre", mTextFieldNombre.getText().toString());
        intent.putExtra("mobile", mFormmatedNumberE164);
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    /**
     * Checks run in this order: number empty, name empty, number unparseable for the region,
     * number invalid, number from another region. Only the first failing check is reported, and
     * focus moves to that field. A parse failure shows a dialog; the other failures set an inline
     * error. Example: with country AR, a valid number whose region resolves elsewhere is rejected
     * with celular_invalido4.
     */
    private void aceptar() {
        hideKeyboard();
        View focusView = null;
        boolean cancel = false;
        // Clears errors left from an earlier attempt.
        mTextFieldCelular.setError(null);
        mTextFieldNombre.setError(null);
        Phonenumber.PhoneNumber number = null;
        final String celularStr = mTextFieldCelular.getText().toString();
        final String nameStr = mTextFieldNombre.getText().toString();
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        if (TextUtils.isEmpty(celularStr)) {
            mTextFieldCelular.setError(getString(R.string.campo_required));
            focusView = mTextFieldCelular;
            cancel = true;
        } else if (TextUtils.isEmpty(nameStr)) {
            mTextFieldNombre.setError(getString(R.string.campo_required));
            focusView = mTextFieldNombre;
            cancel = true;
        } else {
            Log.d("CANDELA", "Parsing cel " + celularStr + " with country: " + mCountryIsoCode);
            try {
                // A number without a leading + is read as a national number of mCountryIsoCode. A
                // parse exception leaves number null, which the next check handles.
                number = phoneUtil.parse(celularStr, mCountryIsoCode);
            } catch (final NumberParseException e) {
                Log.e("CANDELA", "Error: " + e.getMessage(), e);
            }
            if(number == null) {
                showErrorDialog(getString(R.string.celular_invalido));
                focusView = mTextFieldCelular;
                cancel = true;
            } else {
                if (!phoneUtil.isValidNumber(number)) {
                    Log.d("CANDELA", "Phone is *NOT* valid");
                    mTextFieldCelular.setError(getString(R.string.celular_invalido4));
                    focusView = mTextFieldCelular;
                    cancel = true;
                } else {
                    Log.d("CANDELA", "Phone is valid");
                    Log.d("CANDELA", "Mobile type: " + phoneUtil.getNumberType(number));
                    final String regionCode = phoneUtil.getRegionCodeForNumber(number);
                    // The compare ignores case, so a lower-case country resource still matches the
                    // region code returned.
                    if (!regionCode.equalsIgnoreCase(mCountryIsoCode)) {
                        Log.d("CANDELA", "Phone country is *NOT* valid: " + number.getCountryCode() + " vs " + mCountryIsoCode);
                        mTextFieldCelular.setError(getString(R.string.celular_invalido4));
                        focusView = mTextFieldCelular;
                        cancel = true;
                    }
                }
            }
        }
        // Every failing branch sets focusView, so it is not null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The user confirms the international form, while the E.164 form is what gets
            // returned.
            mFormmatedNumberInternational =
                    phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            mFormmatedNumberE164 =
                    phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            // The first listener confirms and returns the result. The second keeps the activity
            // open, puts focus back on the number and hides the keyboard 50 ms later.
            showQuestionDialog(mFormmatedNumberInternational, getString(R.string.celular_revisa_contact),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            aceptar_close();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            mTextFieldCelular.requestFocus();
                            mTextFieldCelular.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideKeyboard(mTextFieldCelular);
                                }
                            }, 50);
                        }
                    });
        }
    }

}
