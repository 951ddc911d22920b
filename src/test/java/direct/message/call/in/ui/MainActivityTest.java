package direct.message.call.in.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import direct.message.call.in.AppStart;
import direct.message.call.in.R;
import direct.message.call.in.utils.PermissionsUtils;
import direct.message.call.in.utils.WhatsAppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the main screen, run through MainActivity with WhatsApp installed and the contacts
 * store stand-in registered.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String NUMBER = "2015550123";
    private static final String FULL_NUMBER = "1" + NUMBER;
    private static final String JID = FULL_NUMBER + "@s.whatsapp.net";
    private static final String[] CONTACT_PERMISSIONS =
            {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        AppStart.setUpHost();
    }

    private void start(boolean permissionsGranted) {
        if (permissionsGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACT_PERMISSIONS);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void tap(int buttonId, String number) {
        ((EditText) activity.findViewById(R.id.phoneET)).setText(number);
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String snackbarText() {
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        return snackbar == null ? null : snackbar.getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * The data rows of the contacts store, each as "_id data1 mimetype".
     */
    private List<String> dataRows() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID)) + " "
                    + cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)) + " "
                    + cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)));
        }
        cursor.close();
        return rows;
    }

    /**
     * How many data rows hold this value: a temporary contact has two with its "+" number (name
     * and phone) and three with its jid (profile, voice, video).
     */
    private int rowsWith(String data1) {
        int count = 0;
        for (String row : dataRows()) {
            if (row.split(" ")[1].equals(data1)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void opensWithPickerFieldAndButtons() {
        start(true);
        CountryCodePicker ccp = activity.findViewById(R.id.ccp);
        assertEquals("US", ccp.getSelectedCountryNameCode());
        assertEquals(1, ccp.getSelectedCountryCodeAsInt());
        int[] views = {R.id.phoneET, R.id.messageBtn, R.id.voiceCallBtn, R.id.videoCallBtn, R.id.shareBtn};
        for (int id : views) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
