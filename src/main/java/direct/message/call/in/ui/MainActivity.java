/*
 * Main screen for reaching a number on WhatsApp without saving it first. The user picks a country
 * and types a national number. The message, voice and video buttons check that pair with
 * libphonenumber, then pass the combined digits to WhatsAppUtils to get an intent. A call may add
 * a temporary contact, so onStart asks for the contact permissions, and onResume deletes that
 * contact once the user comes back. Invalid input is reported with Utils.showError, while
 * exceptions from intents are only printed.
 */
package direct.message.call.in.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.hbb20.CountryCodePicker;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import direct.message.call.in.R;
import direct.message.call.in.utils.PermissionsUtils;
import direct.message.call.in.utils.Utils;
import direct.message.call.in.utils.WhatsAppUtils;
import direct.message.call.in.views.CustomEditText;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getSimpleName();
    public static final String APP_ID = "201744191";
    private CountryCodePicker ccp;
    private CustomEditText phoneET;
    private ImageButton messageBtn;
    private ImageButton voiceCallBtn;
    private ImageButton videoCallBtn;
    private Button shareBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enabling StartApp
        StartAppSDK.init(this, APP_ID, true);
        StartAppAd.disableSplash();
        StartAppAd.enableAutoInterstitial();

        // The layout must be set before initUI, or every findViewById there would return null.
        setContentView(R.layout.activity_main);
        initUI();
        // Right after creation there may be no focused view, and closeKeyBoard then does nothing.
        Utils.closeKeyBoard(this, getCurrentFocus());
    }

    private void initUI() {
        ccp = findViewById(R.id.ccp);
        ccp.detectLocaleCountry(true);
        phoneET = findViewById(R.id.phoneET);
        // Binding the field to the picker lets getFullNumber later join the selected country code
        // with the typed digits.
        ccp.registerCarrierNumberEditText(phoneET);

        messageBtn = findViewById(R.id.messageBtn);
        voiceCallBtn = findViewById(R.id.voiceCallBtn);
        videoCallBtn = findViewById(R.id.videoCallBtn);
        shareBtn = findViewById(R.id.shareBtn);

        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        voiceCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an invalid number, getPhoneNumber shows an error and yields null, and call
                // then skips the intent.
                call(getPhoneNumber(), false);
            }
        });

        videoCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(getPhoneNumber(), true);
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.share(MainActivity.this);
            }
        });

        // Hide the keyboard when the phone field loses focus
        phoneET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utils.closeKeyBoard(MainActivity.this, v);
                }
            }
        });
    }

    /**
     * Only a validated, non-null number reaches WhatsAppUtils; any exception from building or
     * starting the intent is printed, and the click then has no visible effect.
     */
    private void call(String phoneNumber, boolean isVideo) {
        if (phoneNumber != null) {
            try {
                Intent callIntent = WhatsAppUtils.sendWhatsAppCall(this, phoneNumber, isVideo);
                startActivity(callIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a libphonenumber value from the picker's country code and the raw field text, so the
     * text must be digits only. "555 765 4321" or an empty field throws in parseLong and yields
     * false, and a leading zero is dropped, so "0501234567" becomes 501234567.
     */
    private boolean isValidMobile() {
        boolean isValid = false;
        try {
            Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber()
                    .setCountryCode(ccp.getSelectedCountryCodeAsInt())
                    .setNationalNumber(Long.parseLong(phoneET.getText().toString()));

            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(this);
            isValid = phoneNumberUtil.isValidNumber(phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Returns the picker's full number, country code plus national digits, only when isValidMobile
     * passes; otherwise it shows the invalid-number error and returns null.
     */
    private String getPhoneNumber() {
        String phoneNumber = null;
        if (isValidMobile()) {
            phoneNumber = ccp.getFullNumber();
        } else {
            Utils.showError(this, getString(R.string.phone_not_valid));
        }
        return phoneNumber;
    }

    private void sendMessage() {
        String number = getPhoneNumber();
        if (number != null) {
            Intent messageIntent = WhatsAppUtils.sendWhatsAppMessage(this, number);
            // A null intent here means WhatsApp is not installed, so the user sees the install
            // error instead of startActivity being called with null.
            if (messageIntent == null) {
                Utils.showError(this, getString(R.string.whatsapp_is_not_installed));
            } else {
                startActivity(messageIntent);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Contact read and write access is requested on every start until granted, because calls
        // to unknown numbers insert and later delete a contact.
        if (!PermissionsUtils.isAllMandatoryPermissionsGranted(this)) {
            PermissionsUtils.requestMissingPermissions(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Remove the contact after call
        try {
            // Returning from a WhatsApp call lands here. If sendWhatsAppCall added a temporary
            // contact, it is deleted by number and the stored flag is cleared. When deletion fails
            // the flag stays, so the next resume tries again.
            if (WhatsAppUtils.shouldDeleteContact(this)) {
                String phoneNumber = WhatsAppUtils.getPhoneNumberToDelete(this);
                boolean isDeleted = WhatsAppUtils.deleteContact(this, phoneNumber);
                if (isDeleted) {
                    Log.d(TAG, "isDeleted: " + isDeleted);
                    WhatsAppUtils.clearSP(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionsUtils.PERMISSIONS_REQUEST_CODE:
                if (!PermissionsUtils.isAllMandatoryPermissionsGranted(this)) {
                    // After a denial the request repeats until granted. Once any missing
                    // permission can no longer be prompted for, the dialog sends the user to
                    // Settings or closes the app.
                    if (PermissionsUtils.isNeverAskAgainChecked(this)) {
                        PermissionsUtils.showEnablePermissionsInSettingsDialog(this);
                    } else {
                        PermissionsUtils.requestMissingPermissions(this);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // The ad SDK is told about the back press before super, which finishes the activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }
}
