package com.synerio.library.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerio.library.R;
import com.synerio.library.data.services.DataService;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.Constants;
import com.synerio.library.utils.PhoneNumberFormattingTextWatcher;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Map;

/**
 * Two-stage screen. The first send confirms the number and asks the server to text a code. After
 * that the code field appears, and the next send validates the code. It finishes with RESULT_OK
 * plus "saldo_sms" and "mobile" extras, or with RESULT_CANCELED.
 */
public class VerifyActivity extends BaseActivity {

    protected TextView                  mCountryCode;
    protected EditText                  mTextFieldCelular;
    protected EditText                  mTextFieldCodigo;
    protected View                      mCodigoSeparator;
    protected View                      mCodigoRow;
    protected ImageView                 mCountryFlag;
    protected String                    mCountryIsoCode;
    protected String                    mFormmatedNumberE164;
    protected String                    mFormmatedNumberInternational;

    /**
     * Stays false until present_code runs. While false, verify_send requests a code. Once true,
     * verify_send validates the entered code instead.
     */
    protected Boolean                   mCodeRequired;

    public VerifyActivity() {
        mCodeRequired = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call the super implementation:
        super.onCreate(savedInstanceState);

        // Inflate the layout:
        setContentView(R.layout.activity_activar_celular);

        // Load the controls:
        mTextFieldCelular = findViewById(R.id.celular);
        mTextFieldCodigo = findViewById(R.id.codigo);
        mCodigoSeparator = findViewById(R.id.codigo_separator);
        mCodigoRow = findViewById(R.id.codigo_row);
        mCountryFlag = findViewById(R.id.country_flag);
        mCountryCode = findViewById(R.id.country_code);

        // Capture cancel button click:
        View buttonCancelar = findViewById(R.id.button_cancelar);
        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify_cancel();
            }
        });

        // Capture send button click:
        View buttonEnviar = findViewById(R.id.button_enviar);
        buttonEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify_send();
            }
        });

        // Log taps on the root view, if present:
        if( findViewById(R.id.root_node) != null ) {
            Log.d("CANDELA", "[ROOT FOUND]");
            findViewById(R.id.root_node).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CANDELA", "[ROOT CLICK]");
                }
            });
        }

        // Focus on the mobile field and present the keyboard ASAP.
        mTextFieldCelular.requestFocus();
        // Posting with a 50 ms delay shows the keyboard after the focus request has been handled,
        // not in the same pass as onCreate.
        mTextFieldCelular.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mTextFieldCelular);
            }
        }, 50);

        // Detect the country of the user:
        mCountryIsoCode = ClientUtils.carrierCountry().toUpperCase();
        Log.d("CANDELA", "Found country: " + mCountryIsoCode);
        if( !TextUtils.isEmpty(mCountryIsoCode) ) {

            // Look up the flag resource for this country:
            int id = getResourceId("flag_" + mCountryIsoCode.toLowerCase());
            Log.d("CANDELA", "Flag ID: " + id);

            // Do we have a flag for this country?
            if( id > 0 ) {
                mCountryFlag.setImageResource(id);
            }

            // No flag for this country:
            else {
                mCountryFlag.setImageResource(R.drawable.flag_unknown);
            }
        }

        // Unknown country:
        else {
            mCountryFlag.setImageResource(R.drawable.flag_unknown);
        }

        // Preset a country, if the user's country is not found:
        if( TextUtils.isEmpty(mCountryIsoCode = mCountryIsoCode.toUpperCase()) ) {
            mCountryIsoCode = Constants.DEFAULT_COUNTRY;
        }

        // Load a phone library instance:
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Get an example mobile number for the country, to show its country code:
        Phonenumber.PhoneNumber countryCode = phoneUtil.getExampleNumberForType(mCountryIsoCode, PhoneNumberUtil.PhoneNumberType.MOBILE);
        mCountryCode.setText("(+" + countryCode.getCountryCode() + ")");

        // Show an instruction in the mobile field:
        mTextFieldCelular.setHint(phoneUtil.format(countryCode, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));

        // Mark the mobile field to be formatted programatically:
        mTextFieldCelular.addTextChangedListener(new PhoneNumberFormattingTextWatcher(mCountryIsoCode));
    }

    @Override
    public void onBackPressed() {
        verify_cancel();
    }

    /**
     * Cancel the mobile phone activation, consequently close the activity.
     */
    private void verify_cancel() {
        hideKeyboard();
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    /**
     * Close the activity with a successful result and the given data.
     */
    private void verify_verified(final Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    /**
     * Validate the input, then either ask the user to confirm the number before requesting a code,
     * or validate the entered code.
     */
    private void verify_send() {

        // Cancel the keyboard:
        hideKeyboard();

        // Reset errors.
        mTextFieldCelular.setError(null);
        mTextFieldCodigo.setError(null);

        // Store values at the time of the method call, so we don't have to check values at a time
        // when they shouldn't be required.
        String mobile = mTextFieldCelular.getText().toString();
        // The code is read even before it is required. It is only checked once mCodeRequired is
        // true.
        String activationCode = mTextFieldCodigo.getText().toString();

        // Prepare handling of input.
        View focusView = null;
        Boolean cancel = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;

        // Check for a valid mobile number, if the user entered one.
        if (TextUtils.isEmpty(mobile)) {
            mTextFieldCelular.setError(getString(R.string.campo_required));
            focusView = mTextFieldCelular;
            cancel = true;
        } else if (mCodeRequired && TextUtils.isEmpty(activationCode)) {
            mTextFieldCodigo.setError(getString(R.string.campo_required));
            focusView = mTextFieldCodigo;
            cancel = true;
        } else {
            // Attempt to parse the mobile number.
            try {
                // Parsing against the region lets a number typed without "+" be read as national
                // to that country. If parsing fails, phoneNumber stays null and the error dialog
                // path runs.
                phoneNumber = phoneUtil.parse(mobile, mCountryIsoCode);
            } catch (NumberParseException e) {
                Log.e("CANDELA", "Error: " + e.getMessage(), e);
            }

            // Is this a valid number?
            if (phoneNumber == null) {
                focusView = mTextFieldCelular;
                showErrorDialog(getString(R.string.celular_invalido));
                cancel = true;
            }

            // Check if valid:
            else if (!phoneUtil.isValidNumber(phoneNumber)) {
                mTextFieldCelular.setError(getString(R.string.celular_invalido3));
                focusView = mTextFieldCelular;
                cancel = true;
            }

            // Reject if the number does not belong to the selected country:
            else {
                PhoneNumberUtil.PhoneNumberType mobileType = phoneUtil.getNumberType(phoneNumber);
                Log.d("CANDELA", "Mobile type: " + mobileType);
                // A number that is valid but belongs to another region is rejected, for example
                // "+33 ..." while the region is "ES", or a US number while it is "CA". The number
                // type is only logged and is not enforced.
                if (!phoneUtil.getRegionCodeForNumber(phoneNumber).equalsIgnoreCase(mCountryIsoCode)) {
                    mTextFieldCelular.setError(getString(R.string.celular_invalido3));
                    focusView = mTextFieldCelular;
                    cancel = true;
                }
            }
        }

        // Cancel the activation if validations didn't pass:
        if (cancel) {
            // Every branch that sets cancel also sets focusView, so this never sees null.
            focusView.requestFocus();
        }

        // All is fine: validate the entered code, if required.
        else if( mCodeRequired ) {
            // Validation sends the E.164 number stored at confirmation time. The mobile field is
            // disabled by then, so the stored number and the field cannot drift apart.
            validate_code();

        // All is fine: ask the user to confirm the number first.
        } else {

            // Store the formatted number:
            mFormmatedNumberInternational = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // E.164 is what goes to the server and into the app state. The international form is
            // what the user sees and what is returned in the result.
            mFormmatedNumberE164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

            // Ask the user to review the number:
            showQuestionDialog(mFormmatedNumberInternational, getString(R.string.celular_revisa), new View.OnClickListener() {

                /**
                 * The user accepted the mobile number as correct, proceed to verify it.
                 * @param v
                 */
                @Override
                public void onClick(View v) {
                    // The code is requested only after the user confirms the formatted number in
                    // the dialog.
                    request_code();
                }
            }, new View.OnClickListener() {

                /**
                 * The user declined the number as correct, let him re-enter it again.
                 * @param v
                 */
                @Override
                public void onClick(View v) {

                    // Focus on the mobile field and hide the keyboard shortly after.
                    mTextFieldCelular.requestFocus();
                    mTextFieldCelular.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // On decline the field is refocused but the keyboard is hidden, so the
                            // user sees the number before editing it.
                            hideKeyboard(mTextFieldCelular);
                        }
                    }, 50);
                }
            });
        }
    }

    /**
     * Present the code field from the requirement.
     */
    private void present_code() {

        // Disable the mobile input.
        mTextFieldCelular.setEnabled(false);

        // Flag for code required:
        mCodeRequired = true;

        // Present the code field.
        mCodigoRow.setVisibility(View.VISIBLE);
        mCodigoSeparator.setVisibility(View.VISIBLE);
        mTextFieldCodigo.requestFocus();
        mTextFieldCodigo.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mTextFieldCodigo, 0);
            }
        }, 50);
    }

    /**
     * Sends a request to the server to send a code to the provided mobile number.
     */
    private void request_code() {

        // Present the progress alert.
        showProgressDialog(getString(R.string.sending_data));

        // Call the API to send the request to the provided mobile:
        DataService.getInstance().requestCode(mFormmatedNumberE164, new DataService.MapListener() {

            /**
             * The server responded:
             * @param response  Response body of the server
             */
            @Override
            public void onSuccess(Map<String, Object> response) {

                // Close progress:
                hideProgressDialog();

                // Server returned error:
                if (response.containsKey("error")) {
                    // An "error" key wins over "msg". The server text is shown as is, and the code
                    // field is not presented.
                    showErrorDialog(response.get("error").toString());
                }

                // Server responded with a message:
                else if (response.containsKey("msg")) {
                    // The code field appears only after the info dialog is dismissed. The title
                    // falls back to a local string when the server gives none.
                    showInfoDialog((response.containsKey("title") ? response.get("title").toString() : getString(R.string.atencion)), response.get("msg").toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            present_code();
                        }
                    });
                }

                // The server accepted the code request, present the code:
                else {
                    present_code();
                }
            }
        }, new DataService.ErrorListener() {

            /**
             * An error ocurred while trying to contact the server:
             * @param error Exception thrown by API
             */
            @Override
            public void onError(DataService.DataServiceException error) {
                hideProgressDialog();
                // A failed request leaves mCodeRequired unchanged, so pressing send again retries
                // the same step.
                showErrorDialog(getString(R.string.en_estos_momentos));
            }
        });
    }

    /**
     * Sends the entered code to the server to validate it for the provided mobile number.
     */
    private void validate_code() {

        // Present the progress alert.
        showProgressDialog(getString(R.string.sending_data));

        // Call the API to validate the code for the provided mobile:
        DataService.getInstance().validateCode(mFormmatedNumberE164, mTextFieldCodigo.getText().toString(), new DataService.MapListener() {

            /**
             * The server responded:
             * @param response  Response body of the server
             */
            @Override
            public void onSuccess(Map<String, Object> response) {

                // Close progress:
                hideProgressDialog();

                // Server returned error:
                if (response.containsKey("error")) {
                    showErrorDialog(response.get("error").toString());
                }

                // All is good:
                else {

                    // Enhance the response with our local variables, if any:
                    Integer mySMS = 0;
                    if (getBaseApplication().getMySMS() > 0) {
                        mySMS = getBaseApplication().getMySMS();
                    }

                    // Prepare the response of the activity:
                    final Intent intent = getIntent();

                    // Extract the new SMS balance from this user:
                    if (response.containsKey("saldo_sms")) {
                        // Going through a string accepts the value whether the server sent a
                        // number or a string. A non-integer text throws NumberFormatException.
                        mySMS = Integer.parseInt("" + response.get("saldo_sms"));
                    }

                    // Set the current user SMS balance:
                    getBaseApplication().setMySMS(mySMS);
                    // Both values are set in memory on the application object before the activity
                    // finishes.
                    getBaseApplication().setMyMobile(mFormmatedNumberE164);

                    // Set the response:
                    intent.putExtra("saldo_sms", mySMS);
                    intent.putExtra("mobile", mFormmatedNumberInternational);

                    // Server responded with a message:
                    if (response.containsKey("msg")) {
                        // With a "msg" the activity finishes only when the dialog is dismissed.
                        // Without one it finishes at once.
                        showInfoDialog((response.containsKey("title") ? response.get("title").toString() : getString(R.string.atencion)), response.get("msg").toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                verify_verified(intent);
                            }
                        });
                    }

                    // No message: finish as verified:
                    else {
                        verify_verified(intent);
                    }
                }
            }
        }, new DataService.ErrorListener() {

            /**
             * An error ocurred while trying to contact the server:
             * @param error Exception thrown by API
             */
            @Override
            public void onError(DataService.DataServiceException error) {
                hideProgressDialog();
                showErrorDialog(getString(R.string.en_estos_momentos));
            }
        });
    }
}
