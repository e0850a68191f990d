package com.zalnolio.cchelper.xiaolajiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.zalnolio.cchelper.xiaolajiao.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app started as Android starts it, the screens it opens, the network,
 * the SDK's stored id, the phone's contacts, and what reached the service stand-in.
 */
final class Host {
    static final int NO_NETWORK = -1;

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher, started the way the home screen starts it. */
    static LoginActivity startScreen() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        return bringUp(LoginActivity.class, launch);
    }

    /** The screen that {@code from} started last, brought up with the intent it was given. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return bringUp(type, intent);
    }

    private static <T extends Activity> T bringUp(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    /**
     * Destroys the screens that a test brought up, newest first, so that none of them stays
     * registered with the service or for broadcasts in the next test.
     */
    static void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        screens.clear();
    }

    /** The screen that a button of the start screen opens. */
    static <T extends Activity> T open(int button, Class<T> screen) {
        LoginActivity login = startScreen();
        click(login, button);
        return next(login, screen);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** How often the service stand-in was given this request, e.g. "stopMaster []". */
    static int timesServiceGot(String request) {
        int times = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RemoteAssistanceManager")) {
            if (item.msg.equals(request)) {
                times++;
            }
        }
        return times;
    }

    static boolean serviceGot(String request) {
        return timesServiceGot(request) > 0;
    }

    static void waitForService(String request) {
        waitFor(request, () -> serviceGot(request));
    }

    /** A connected network of this ConnectivityManager type and subtype, or NO_NETWORK. */
    static void setNetwork(int type, int subtype) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(type == NO_NETWORK ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                        subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** The own id, kept Base64-encoded as the SDK keeps it. */
    static void storeOwnId(String id) {
        app().getSharedPreferences(SharedPreferencesUtils.PREFERENCES_NAME, 0).edit()
                .putString(SharedPreferencesUtils.KEY_ZALNOLIO_ID,
                        Base64.encodeToString(id.getBytes(), Base64.DEFAULT))
                .commit();
    }

    static void addContact(String number, String name) {
        ContentProvider known = ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI);
        Contacts contacts = known instanceof Contacts ? (Contacts) known
                : Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.names.put(number, name);
    }

    /** The phone's contacts: answers PhoneLookup by number. */
    public static class Contacts extends ContentProvider {
        private final Map<String, String> names = new HashMap<String, String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            String name = names.get(uri.getLastPathSegment());
            if (name != null) {
                c.addRow(new Object[] { name });
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
