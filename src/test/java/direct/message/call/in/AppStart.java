/*
 * Starts MainActivity under Robolectric from a launcher intent and saves a PNG of its first
 * screen; setUpHost, which MainActivityTest also runs before each test, marks WhatsApp installed
 * and registers the in-memory contacts provider. The host setup runs before the activity is built,
 * so both are in place when its lifecycle callbacks run, and the main looper is drained before the
 * window is drawn.
 */
package direct.message.call.in;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.android.providers.contacts.ContactsProvider;

import direct.message.call.in.ui.MainActivity;
import direct.message.call.in.utils.WhatsAppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part, as Android would start the app from its launcher, and writes a
 * picture of the first screen to target/main-screen.png. Run with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Marks WhatsApp installed and registers the contacts store stand-in.
     */
    public static void setUpHost() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = WhatsAppUtils.WHATSAPP_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void start() throws Exception {
        setUpHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives create, start, postCreate, resume and visible, so the window is laid out
        // before it is drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png.getAbsolutePath());
    }
}
