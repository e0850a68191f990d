/*
 * Tests LoginActivity as the home screen launches it: the network check at start-up and the dialog
 * it picks for each connection type, the buttons that open the client and provider screens, the
 * exit confirmation, and the update check against a local HTTP server. Each test sets the network
 * with Host.setNetwork before startScreen, because the screen reads the network while it starts.
 * The update check is observed through the server's request counter, the OTAManager log tag and
 * the latest AlertDialog.
 */
package com.zalnolio.cchelper.xiaolajiao;

import static com.zalnolio.cchelper.xiaolajiao.Host.app;
import static com.zalnolio.cchelper.xiaolajiao.Host.click;
import static com.zalnolio.cchelper.xiaolajiao.Host.next;
import static com.zalnolio.cchelper.xiaolajiao.Host.setNetwork;
import static com.zalnolio.cchelper.xiaolajiao.Host.startScreen;
import static com.zalnolio.cchelper.xiaolajiao.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnolio.cchelper.xiaolajiao.activity.ClientActivity;
import com.zalnolio.cchelper.xiaolajiao.activity.LoginActivity;
import com.zalnolio.cchelper.xiaolajiao.activity.ProviderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start screen, its network rules and the update check.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Stays null unless a test calls serveNewestVersion, which is why stopServer checks it.
     */
    private HttpServer mServer;
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger mVersionRequests = new AtomicInteger();

    @After
    public void stopServer() {
        // Closes the screens first, then stops the server without delay so that the fixed port is
        // free for the next test.
        Host.closeScreens();
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /** Serves the newest version where the manifest's update_url points. */
    private void serveNewestVersion(String versionName) throws Exception {
        // A fixed loopback port; creating a second server while one still holds it would fail, so
        // the previous one is stopped first, as the two-version test does.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18093), 0);
        mServer.createContext("/cchelper/version.json", exchange -> {
            mVersionRequests.incrementAndGet();
            // The body carries the served versionName and the download url; the declared length is
            // the byte count of the UTF-8 body.
            byte[] body = ("{\"versionName\":\"" + versionName
                    + "\",\"url\":\"http://127.0.0.1:18093/cchelper.apk\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    private static boolean checkLogged(String message) {
        // True only for an exact match of the message, such as "update check failed".
        return ShadowLog.getLogsForTag("OTAManager").stream().anyMatch(l -> l.msg.equals(message));
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    @Test
    public void startScreenOpensBothSidesAndAsksBeforeLeaving() {
        // On Wi-Fi the start screen must not show a network dialog.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        LoginActivity login = startScreen();

        assertEquals("Version 1.0",
                ((TextView) login.findViewById(R.id.versionName)).getText().toString());
        // On Wi-Fi no network dialog shows and the contacts permission is asked for.
        assertNull(latestDialog());
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // Discards earlier started activities, so that next() sees only the one that the button
        // starts.
        shadowOf(login).clearNextStartedActivities();

        click(login, R.id.ask_help_btn);
        next(login, ClientActivity.class);
        // Taps are dropped for 500 ms after a tap.
        click(login, R.id.offer_help_btn);
        // The second tap falls inside the 500 ms window and starts nothing; idleFor then moves the
        // main looper clock past the window, so the following tap is accepted.
        assertNull(shadowOf(login).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(login, R.id.offer_help_btn);
        next(login, ProviderActivity.class);

        // Exit asks first; confirming sends the phone to the home screen with a MAIN intent in the
        // HOME category and does not finish the activity.
        click(login, R.id.exit_btn);
        AlertDialog exit = latestDialog();
        assertEquals(app().getString(R.string.cc_exit), messageOf(exit).toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(login.isFinishing());

        // Back shows the same exit question instead of leaving at once.
        login.onBackPressed();
        assertTrue(latestDialog().isShowing());
        assertEquals(app().getString(R.string.cc_exit), messageOf(latestDialog()).toString());
    }

    @Test
    public void withoutNetworkTheButtonsWaitForIt() {
        // Without a network both buttons start disabled and the disconnect message is shown.
        setNetwork(Host.NO_NETWORK, 0);
        LoginActivity login = startScreen();

        assertFalse(login.findViewById(R.id.ask_help_btn).isEnabled());
        assertFalse(login.findViewById(R.id.offer_help_btn).isEnabled());
        AlertDialog dialog = latestDialog();
        assertEquals(app().getString(R.string.cc_network_dialog_message_disconnect),
                messageOf(dialog).toString());

        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // The screen reacts to the connectivity broadcast by checking again, and with Wi-Fi now
        // active it enables both buttons.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertTrue(login.findViewById(R.id.ask_help_btn).isEnabled());
        assertTrue(login.findViewById(R.id.offer_help_btn).isEnabled());

        assertEquals(app().getString(R.string.cc_setting),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button, labelled as settings, still works after the network returns: it
        // opens the system settings and finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(Settings.ACTION_SETTINGS,
                shadowOf(login).getNextStartedActivity().getAction());
        assertTrue(login.isFinishing());
    }

    @Test
    public void slowMobileNetworkAsksFirstAndCancelCloses() {
        // EDGE counts as slow, and the low-speed dialog's positive button closes the start screen.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        LoginActivity login = startScreen();
        AlertDialog dialog = latestDialog();
        assertEquals(app().getString(R.string.cc_network_dialog_message_mobile_low_speed),
                messageOf(dialog).toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(login.isFinishing());

        // 3G counts as slow on CMCC.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        shadowOf(app().getSystemService(TelephonyManager.class)).setNetworkOperatorName("CMCC");
        startScreen();
        assertEquals(app().getString(R.string.cc_network_dialog_message_mobile_low_speed),
                messageOf(latestDialog()).toString());
    }

    @Test
    public void fastMobileNetworkAsksFirstAndContinueChecksForUpdates() throws Exception {
        serveNewestVersion("1.0");
        // UMTS without an operator name gets the high-speed message, and no version request is
        // made before the user answers.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        LoginActivity login = startScreen();
        AlertDialog dialog = latestDialog();
        assertEquals(app().getString(R.string.cc_network_dialog_message_mobile_high_speed),
                messageOf(dialog).toString());
        assertEquals(0, mVersionRequests.get());

        // Continuing starts the update check, which reaches the server exactly once while the
        // screen stays open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the update check", () -> mVersionRequests.get() == 1);
        assertFalse(login.isFinishing());
    }

    @Test
    public void aNewerVersionIsOfferedAndAnEqualOneIsNot() throws Exception {
        serveNewestVersion("1.0");
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        startScreen();
        // With an equal version the check finishes and logs both versions but offers nothing.
        waitFor("the check's result", () -> checkLogged("newest version 1.0, app version 1.0"));
        // Runs the looper once more so that a dialog posted after the log line would already be
        // showing before the assertion.
        Host.idle();
        assertNull(latestDialog());
        mServer.stop(0);

        // "1.10" against the app's "1.0" must be offered, with the served version put into the
        // update tip.
        serveNewestVersion("1.10");
        LoginActivity login = startScreen();
        waitFor("the update dialog", () -> latestDialog() != null);
        assertEquals(app().getString(R.string.force_update_tip, "1.10"),
                messageOf(latestDialog()).toString());
        // Accepting opens the served download url with a VIEW intent.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent download = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:18093/cchelper.apk", download.getDataString());
    }

    @Test
    public void aFailedUpdateCheckIsOnlyLogged() {
        // No server is listening on the update port in this test, so the check fails; that is only
        // logged, with no dialog, and the screen stays open.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        LoginActivity login = startScreen();
        waitFor("the failed check", () -> checkLogged("update check failed"));
        Host.idle();
        assertNull(latestDialog());
        assertFalse(login.isFinishing());
    }
}
