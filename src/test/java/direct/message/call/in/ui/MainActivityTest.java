/*
 * Drives MainActivity through its buttons, permission answers and lifecycle, then checks what the
 * app did. Every test first gets the host from AppStart.setUpHost, then start() builds the
 * activity with or without contact permissions. tap fills the phone field, clicks and drains the
 * main looper. Results are read from four places: the queue of started intents, the snackbar text,
 * the default shared preferences, and the data rows of the in-memory contacts provider.
 */
package direct.message.call.in.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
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
 * What the main screen does, run through MainActivity with WhatsApp installed and the contacts
 * store stand-in registered.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String NUMBER = "2015550123";
    private static final String FULL_NUMBER = "1" + NUMBER;
    private static final String JID = FULL_NUMBER + "@s.whatsapp.net";
    /**
     * The order matters: requestsContactPermissionsOnlyWhileMissing compares the requested names
     * in this order, and denyPermissions pairs each name with its result by index.
     */
    private static final String[] CONTACT_PERMISSIONS =
            {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    /**
     * Kept so that tests can drive pause, resume, stop and restart after start().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        AppStart.setUpHost();
    }

    private void start(boolean permissionsGranted) {
        if (permissionsGranted) {
            // Granted on the application before the activity is built, so onStart already sees
            // them; with false, onStart's permission request is recorded as a started activity.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACT_PERMISSIONS);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void tap(int buttonId, String number) {
        ((EditText) activity.findViewById(R.id.phoneET)).setText(number);
        // The field is set just before each click, so every tap acts on the number given here; an
        // empty string clears it.
        activity.findViewById(buttonId).performClick();
        // Drains work the click posted to the main looper, so its effects are in place before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns, so every call consumes one and null means
        // nothing new was started since the last call.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String snackbarText() {
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        // Null when no snackbar is on screen.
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
        // With no sort order the in-memory provider returns the rows in insertion order.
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
            // Index 1 is data1 only if the value holds no spaces: the name "+1 201-555-01234"
            // splits to "+1" there, so that row never matches.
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
        // NUMBER and the expected JID rest on this default of US, code 1.
        assertEquals("US", ccp.getSelectedCountryNameCode());
        assertEquals(1, ccp.getSelectedCountryCodeAsInt());
        int[] views = {R.id.phoneET, R.id.messageBtn, R.id.voiceCallBtn, R.id.videoCallBtn, R.id.shareBtn};
        for (int id : views) {
            // isShown requires the view and each of its ancestors to be visible.
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void messageOpensConversationForValidNumber() {
        start(true);
        tap(R.id.messageBtn, NUMBER);
        Intent intent = nextStarted();
        assertEquals(WhatsAppUtils.WHATSAPP_PACKAGE, intent.getComponent().getPackageName());
        assertEquals("com.whatsapp.Conversation", intent.getComponent().getClassName());
        assertEquals(JID, intent.getStringExtra("jid"));
    }

    @Test
    public void messageRefusesEmptyOrInvalidNumberAndMissingWhatsApp() {
        start(true);
        // Both values are refused, and nextStarted is checked after each tap because every call
        // consumes an intent.
        for (String number : new String[]{"", "123"}) {
            tap(R.id.messageBtn, number);
            assertEquals(activity.getString(R.string.phone_not_valid), snackbarText());
            assertNull(nextStarted());
        }
        // The number is valid from here on, so the snackbar now reports the missing WhatsApp.
        shadowOf(activity.getPackageManager()).removePackage(WhatsAppUtils.WHATSAPP_PACKAGE);
        tap(R.id.messageBtn, NUMBER);
        assertEquals(activity.getString(R.string.whatsapp_is_not_installed), snackbarText());
        assertNull(nextStarted());
    }

    /**
     * Saves a contact under this name with one WhatsApp row of this jid and mime type.
     */
    private void saveWhatsAppContact(String name, String jid, String mimeType) {
        ContentResolver resolver = activity.getContentResolver();
        // The in-memory provider stores no raw contact row; it only hands out the next id in the
        // returned URI.
        long rawContactId = ContentUris.parseId(
                resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        // The name row comes first; its DATA1 is the display name that the provider sorts on.
        String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, name}, {mimeType, jid}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, row[0]);
            values.put(ContactsContract.Data.DATA1, row[1]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /**
     * A contact whose number only starts with the called one, listed first, must not be called.
     */
    private void assertCallsThroughTemporaryContact(int buttonId, String mimeType) {
        start(true);
        saveWhatsAppContact("+1 201-555-01234", FULL_NUMBER + "4@s.whatsapp.net", mimeType);
        tap(buttonId, NUMBER);
        assertEquals(2, rowsWith("+" + FULL_NUMBER));
        assertEquals(3, rowsWith(JID));
        assertTrue(dataRows().toString().contains(" " + JID + " vnd.android.cursor.item/vnd.com.whatsapp.profile"));
        // The temporary contact is recorded so that a later resume can remove it.
        assertTrue(prefs().getBoolean(WhatsAppUtils.SHOULD_DELETE_CONTACT, false));
        assertEquals(FULL_NUMBER, prefs().getString(WhatsAppUtils.PHONE_NUMBER_TO_DELETE, null));

        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(WhatsAppUtils.WHATSAPP_PACKAGE, intent.getPackage());
        assertEquals(mimeType, intent.getType());
        // The data URI names one data row by id, and 279 proves that the row holds JID with the
        // button's mime type, so it belongs to the temporary contact and not to the decoy.
        String rowId = intent.getData().getLastPathSegment();
        assertEquals("content://com.android.contacts/data/" + rowId, intent.getData().toString());
        assertTrue(dataRows().contains(rowId + " " + JID + " " + mimeType));
    }

    @Test
    public void voiceCallAddsTemporaryContactAndStartsVoipRow() {
        assertCallsThroughTemporaryContact(R.id.voiceCallBtn, "vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
    }

    @Test
    public void videoCallAddsTemporaryContactAndStartsVideoRow() {
        assertCallsThroughTemporaryContact(R.id.videoCallBtn, "vnd.android.cursor.item/vnd.com.whatsapp.video.call");
    }

    @Test
    public void callWithInvalidNumberStartsAndStoresNothing() {
        start(true);
        tap(R.id.voiceCallBtn, "123");
        assertEquals(activity.getString(R.string.phone_not_valid), snackbarText());
        assertNull(nextStarted());
        assertTrue(dataRows().isEmpty());
        // Not even the delete flag is written when the number is refused.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void resumeRemovesTemporaryContact() {
        start(true);
        tap(R.id.voiceCallBtn, NUMBER);
        // Pausing and resuming runs onResume again, and that removes the recorded temporary
        // contact and clears the preferences.
        controller.pause().resume();
        assertEquals(0, rowsWith("+" + FULL_NUMBER));
        assertEquals(0, rowsWith(JID));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void callToKnownNumberKeepsItsContact() {
        start(true);
        // Creates the contact ahead of time, so the call finds an existing one.
        WhatsAppUtils.addContact(activity, FULL_NUMBER);
        tap(R.id.voiceCallBtn, NUMBER);
        assertTrue(nextStarted().getData().toString().startsWith("content://com.android.contacts/data/"));
        // No delete flag is set for a contact the app did not add.
        assertFalse(WhatsAppUtils.shouldDeleteContact(activity));
        controller.pause().resume();
        // Its name and phone rows survive the resume, and there is no second pair from a temporary
        // contact.
        assertEquals(2, rowsWith("+" + FULL_NUMBER));
    }

    @Test
    public void shareSendsInfoAndUrlToWhatsApp() {
        start(true);
        activity.findViewById(R.id.shareBtn).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(WhatsAppUtils.WHATSAPP_PACKAGE, intent.getPackage());
        // The text is the info string, a blank line, then the app URL.
        assertEquals(activity.getString(R.string.whatsapp_info) + "\n\n" + activity.getString(R.string.app_url),
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Answers onStart's permission request as Android does, with both permissions denied.
     */
    private void denyPermissions(boolean showRationale) {
        // onStart's permission request is recorded as a start for result, which carries the
        // request code.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionsUtils.PERMISSIONS_REQUEST_CODE, request.requestCode);
        // Mirrors the platform's result intent: names and grant results are paired by index.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, CONTACT_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        for (String permission : CONTACT_PERMISSIONS) {
            // Set before the result is delivered because the result handler reads it: true means a
            // plain refusal, and false after a denial is what Android reports once "don't ask
            // again" was chosen.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, showRationale);
        }
        // Robolectric routes a result for a permission request intent to
        // onRequestPermissionsResult.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestsContactPermissionsOnlyWhileMissing() {
        start(false);
        // Consumes the first request, so the null at 361 can only come from a new one.
        Intent request = nextStarted();
        assertArrayEquals(CONTACT_PERMISSIONS,
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        controller.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACT_PERMISSIONS);
        // restart and resume run onStart again, which now finds both permissions held and asks for
        // nothing.
        controller.restart().resume();
        assertNull(nextStarted());
    }

    @Test
    public void plainRefusalAsksAgain() {
        start(false);
        denyPermissions(true);
        // A plain refusal leads at once to a new request with the same code, and no dialog is
        // shown.
        assertEquals(PermissionsUtils.PERMISSIONS_REQUEST_CODE,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusalWithDontAskAgainOffersSettingsOrExit() {
        start(false);
        denyPermissions(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button opens this app's details page in system settings and leaves the
        // activity running.
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:direct.message.call.in"), settings.getData());
        assertFalse(activity.isFinishing());

        // The positive button closes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneFieldLosingFocusHidesKeyboard() {
        start(true);
        EditText phoneET = activity.findViewById(R.id.phoneET);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field needs focus first, so that clearFocus fires a focus change.
        phoneET.requestFocus();
        imm.showSoftInput(phoneET, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        phoneET.clearFocus();
        // The field's focus listener hides the soft input when focus is lost.
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void backClosesScreen() {
        start(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
