// The phone stand-in: runs the app on Robolectric (the host) the way a phone would, with the
// backend stand-in. Run by the README's start command; tests use boot() and idle().
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static final String BACKEND = "http://127.0.0.1:" + BackendServer.DEFAULT_PORT;

    /**
     * Starts the backend stand-in once per JVM and points the app's fixed hosts at it, grants the
     * manifest's permissions, gives every song a duration of 200 s and announces a connected
     * network with the sticky broadcast Android sends.
     */
    public static void boot() throws Exception {
        if (System.getProperty("backend.url") == null) {
            new BackendServer().start();
            System.setProperty("backend.url", BACKEND);
        }
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Runs the main looper's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and its clock, until the condition holds or 15 s have passed. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Starts the activity that the given one started, as the system would. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The texts of the activity's visible views, in layout order. */
    public static String screen(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + ":" + texts;
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The start command: launches the launcher activity and follows each screen it reaches. */
    @Test
    public void run() throws Exception {
        boot();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        String shown = "";
        long end = System.currentTimeMillis() + Long.getLong("phone.seconds", 20) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            Activity next = follow(activity);
            if (next != null) {
                activity = next;
            }
            String now = screen(activity);
            if (!now.equals(shown)) {
                System.out.println("SCREEN " + now);
                shown = now;
            }
        }
    }
}
