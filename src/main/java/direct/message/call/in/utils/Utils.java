/*
 * Small UI helpers shared by the activity: a WhatsApp share of the app's description and link, a
 * styled Snackbar for errors, and hiding the soft keyboard.
 */
package direct.message.call.in.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import direct.message.call.in.R;

public class Utils {

    /**
     * ARGB hex without the '#', which showError prepends: alpha 0x80 (128 of 255, about half
     * opaque) over white.
     */
    public static final String TRANSPARENT_WHITE = "80FFFFFF";
    public static final String TEXT_PLAIN = "text/plain";

    public static void share(Activity activity) {
        Intent shareWhatsAppIntent = new Intent(Intent.ACTION_SEND);
        shareWhatsAppIntent.setType(TEXT_PLAIN);
        // Limiting the intent to the WhatsApp package skips the chooser. Without WhatsApp,
        // startActivity throws ActivityNotFoundException, which is printed, and the tap has no
        // effect.
        shareWhatsAppIntent.setPackage(WhatsAppUtils.WHATSAPP_PACKAGE);

        String shareString = activity.getString(R.string.whatsapp_info)
                .concat("\n\n")
                .concat(activity.getString(R.string.app_url));

        shareWhatsAppIntent.putExtra(Intent.EXTRA_TEXT, shareString);

        try {
            activity.startActivity(shareWhatsAppIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public static void showError(Activity activity, String message) {
        Snackbar snackbar = Snackbar
                .make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        // Adjust background
        snackbarView.setBackgroundColor(Color.parseColor('#' + TRANSPARENT_WHITE));
        // Adjust text color
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        // Black text keeps the message readable on the half-transparent white background.
        textView.setTextColor(Color.BLACK);
        // Show snackbar
        snackbar.show();
    }

    public static void closeKeyBoard(Context context, View view) {
        // A null view, which getCurrentFocus returns when nothing has focus, makes this a no-op.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
