/*
 * Builds the intents that open a WhatsApp chat or call for a bare number, and manages the
 * temporary contact a call needs. A chat is opened directly by jid. A call is started by viewing a
 * contacts data row whose MIME type is WhatsApp's voice or video call type, so sendWhatsAppCall
 * first inserts a local contact with those rows when the number is unknown. The need to remove it
 * is stored in the default SharedPreferences before the insert. MainActivity.onResume later reads
 * shouldDeleteContact and getPhoneNumberToDelete, calls deleteContact and then clearSP.
 */
package direct.message.call.in.utils;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

public class WhatsAppUtils {

    public static final String TAG = WhatsAppUtils.class.getSimpleName();
    public static final String WHATSAPP_PACKAGE = "com.whatsapp";
    private static final String WHATSAPP_USER = "@s.whatsapp.net";
    private static final String ANDROID_CONTACTS_URI = "content://com.android.contacts/data/";
    private static final String WHATSAPP_CONVERSATION = "com.whatsapp.Conversation";
    private static final String JID = "jid";
    private static final String VIDEO_CALL_MIME_TYPE = "vnd.android.cursor.item/vnd.com.whatsapp.video.call";
    private static final String VOICE_CALL_MIME_TYPE = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
    /**
     * Preference keys shared by saveShouldDeleteContact and the getters that MainActivity.onResume
     * reads.
     */
    public static final String PHONE_NUMBER_TO_DELETE = "PHONE_NUMBER_TO_DELETE";
    public static final String SHOULD_DELETE_CONTACT = "SHOULD_DELETE_CONTACT";

    /**
     * Send a WhatsApp Message.
     *
     * @param toNumber if phone number is "15557654321", send like: 15557654321 (with your country code)
     */
    public static Intent sendWhatsAppMessage(Context context, String toNumber) {
        // Returns null when WhatsApp is missing, which MainActivity reports as not installed. Only
        // the first '+' is stripped, so "+15557654321" and "15557654321" give the same jid.
        Intent sendIntent = null;
        if (isWhatsAppInstalled(context)) {
            sendIntent = new Intent(Intent.ACTION_MAIN);
            sendIntent.setComponent(new ComponentName(WHATSAPP_PACKAGE, WHATSAPP_CONVERSATION));
            sendIntent.putExtra(JID, toNumber.replaceFirst("\\+", "") + WHATSAPP_USER);
        }
        return sendIntent;
    }

    /**
     * Create a WhatsApp call intent, adding a temporary contact if the number is unknown
     *
     * @param phoneNumber like: 15557654321
     * @param isVideoCall is video call
     */
    public static Intent sendWhatsAppCall(Context context, String phoneNumber, boolean isVideoCall) {
        // The result is null in two cases: WhatsApp is missing, or callToContact finds no call row
        // for the number. The delete flag is saved before addContact, so a contact inserted here
        // is already marked for removal, even if the app is left before it returns.
        Intent callIntent = null;
        if (isWhatsAppInstalled(context)) {
            if (!isContactExist(context, phoneNumber)) {
                saveShouldDeleteContact(context, true, phoneNumber);
                addContact(context, phoneNumber);
            }
            callIntent = callToContact(context, phoneNumber, isVideoCall);
        }
        return callIntent;
    }

    private static void saveShouldDeleteContact(Context context, boolean shouldDeleteContact, String phoneNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Store
        editor.putBoolean(SHOULD_DELETE_CONTACT, shouldDeleteContact);
        editor.putString(PHONE_NUMBER_TO_DELETE, phoneNumber);
        // commit writes synchronously, so the flag is stored before the contact insert and before
        // WhatsApp takes over.
        editor.commit();
    }

    public static boolean shouldDeleteContact(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Should delete contact? - default: false
        return prefs.getBoolean(SHOULD_DELETE_CONTACT, false);
    }

    public static String getPhoneNumberToDelete(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Phone number to delete - default: empty
        return prefs.getString(PHONE_NUMBER_TO_DELETE, "");
    }

    /**
     * Clears every key in the default preferences, not only the two delete keys, and returns
     * whether the write succeeded.
     */
    public static boolean clearSP(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        return editor.commit();
    }

    /**
     * Call in whatsApp to contact
     *
     * @param contactID   whatsApp user id
     * @param isVideoCall is video call
     */
    private static Intent whatsAppCall(long contactID, boolean isVideoCall) {
        Intent whatsappIntent = new Intent();
        whatsappIntent.setAction(Intent.ACTION_VIEW);
        String mimeType = isVideoCall ? VIDEO_CALL_MIME_TYPE : VOICE_CALL_MIME_TYPE;
        whatsappIntent.setDataAndType(Uri.parse(ANDROID_CONTACTS_URI + contactID), mimeType);
        whatsappIntent.setPackage(WHATSAPP_PACKAGE);
        return whatsappIntent;
    }

    /**
     * Call to WhatsApp contact
     *
     * @param phoneNumber the phone number of the contact in the OS contacts
     */
    public static Intent callToContact(Context context, String phoneNumber, boolean isVideoCall) {
        // Scans every contacts data row, sorted by display name, for a DATA1 equal to the number
        // plus the jid suffix. The profile, voice and video rows that addContact writes all share
        // that value, so the MIME type picks the one for the requested call. The number must lack
        // a '+' to match, as in 15557654321, and the first matching row wins.
        String callType = isVideoCall ? VIDEO_CALL_MIME_TYPE : VOICE_CALL_MIME_TYPE;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cur = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        if (cur == null) {
            return null;
        }
        String currentNumber = "";
        long currentId = 0;
        // The cursor is closed in finally, even on the early return; any exception during the scan
        // is printed and the method returns null.
        try {
            while (cur.moveToNext()) {
                currentId = cur.getLong(cur.getColumnIndex(ContactsContract.Data._ID));
                currentNumber = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
                Log.d(TAG, "currentId: " + currentId + " currentNumber: " + currentNumber);
                if (currentNumber != null && currentNumber.equals(phoneNumber + WHATSAPP_USER)) {
                    // Found your contact and now call
                    String mimeType = cur.getString(cur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    Log.d(TAG, "mimeType: " + mimeType);
                    if (mimeType.equals(callType)) {
                        Log.d(TAG, "*********call************");
                        return whatsAppCall(currentId, isVideoCall);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    /**
     * Determine if whatsApp is installed on this machine
     *
     * @return true if installed, otherwise, false
     */
    public static boolean isWhatsAppInstalled(Context context) {
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo(WHATSAPP_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return installed;
    }

    public static boolean isContactExist(Context context, String phoneNumber) {
        Cursor cur = null;
        try {
            // PhoneLookup matches phone numbers stored in contacts, and any row means the number
            // is already known, so no temporary contact is added. A query failure counts as not
            // existing.
            Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            ContentResolver cr = context.getContentResolver();
            cur = cr.query(phoneUri, null, null, null, null);
            if (cur != null) {
                return cur.moveToFirst();
            } else {
                return false;
            }
        } catch (Exception ex) {
            if (cur != null) {
                cur.close();
            }
            return false;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    public static void addContact(Context context, String number) {
        // The display name and phone number are stored with a leading '+', while the WhatsApp rows
        // hold the bare digits plus the jid suffix, which is the form callToContact searches for.
        String numberWithPlus = "+".concat(number);
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Index 0, because the list is still empty. Each later insert uses it as a back reference,
        // so the provider fills in the new raw contact's ID.
        int rawContactInsertIndex = ops.size();
        // A null account type and name make a local raw contact that is not tied to any sync
        // account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, numberWithPlus)
                        .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numberWithPlus)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        // Phone.NUMBER is the DATA1 column, so this row and the two call rows after it store the
        // jid where callToContact reads it.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        "vnd.android.cursor.item/vnd.com.whatsapp.profile")
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number + WHATSAPP_USER)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, VIDEO_CALL_MIME_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number + WHATSAPP_USER)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, VOICE_CALL_MIME_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number + WHATSAPP_USER)
                .build());
        try {
            // All six inserts are applied as one batch. Failures are only printed and nothing is
            // returned, so the caller learns nothing, and the saved delete flag stays set.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteContact(Context context, String phone) {
        Cursor cur = null;
        try {
            // Every contact the number lookup matches is deleted as a whole through its lookup
            // key, not just its phone row.
            Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            ContentResolver cr = context.getContentResolver();
            cur = cr.query(phoneUri, null, null, null, null);
            // Returns true whenever the lookup gives a cursor, even one with no rows. Only a null
            // cursor or an exception gives false, which leaves the flag set for a retry on the
            // next resume.
            if (cur == null) {
                return false;
            }
            while (cur.moveToNext()) {
                // At least one contact was found and now deleting.
                String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                cr.delete(uri, null, null);
            }
            // All has been done.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
}
