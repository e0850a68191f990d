/*
 * Drives the provider side's remote control by calling the ProviderActivity callbacks that the
 * service would call, then checks the views, the options menu and which requests reached the
 * service, read from the log through Host. The sequence begins with onBuildConnectSuccess because
 * that callback is what asks for the desktop, and the later desktop callbacks assume a request has
 * been made. Each step then checks how the progress view, the menu and the buttons respond to
 * connect, pause, resume, disconnect, refusal, start failure and going back.
 */
package com.zalnolio.cchelper.xiaolajiao;

import static com.zalnolio.cchelper.xiaolajiao.Host.click;
import static com.zalnolio.cchelper.xiaolajiao.Host.serviceGot;
import static com.zalnolio.cchelper.xiaolajiao.Host.shown;
import static com.zalnolio.cchelper.xiaolajiao.Host.text;
import static com.zalnolio.cchelper.xiaolajiao.Host.timesServiceGot;
import static com.zalnolio.cchelper.xiaolajiao.Host.waitForService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.zalnolio.cchelper.xiaolajiao.activity.ProviderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Remote control at the provider, once the service has built the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlFragmentTest {
    /**
     * The menu items that act on the remote desktop; they must all be enabled together while the
     * desktop is connected and all be disabled otherwise.
     */
    private static final int[] DESKTOP_ITEMS = {
        R.id.cc_menu_back, R.id.cc_menu_home, R.id.cc_menu_menu, R.id.cc_menu_recents,
        R.id.cc_menu_power, R.id.cc_menu_vol_up, R.id.cc_menu_vol_down, R.id.cc_menu_clear,
        R.id.cc_menu_color, R.id.cc_menu_right_rotate, R.id.cc_menu_left_rotate,
    };

    @After
    public void close() {
        // Destroys the screens so that none stays registered with the service in the next test.
        Host.closeScreens();
    }

    private static void assertDesktopItems(ProviderActivity provider, boolean enabled) {
        // Rebuilds the menu and runs the looper before reading it, so that enabled states reflect
        // the latest callback.
        provider.invalidateOptionsMenu();
        Host.idle();
        Menu menu = shadowOf(provider).getOptionsMenu();
        for (int id : DESKTOP_ITEMS) {
            assertEquals(enabled, menu.findItem(id).isEnabled());
        }
    }

    @Test
    public void theProviderSeesAndDrivesTheOtherPhone() {
        ProviderActivity provider = Host.open(R.id.offer_help_btn, ProviderActivity.class);
        // Once the connection is built, the screen asks for the desktop, shows progress in place
        // of the first container and keeps the desktop items disabled.
        provider.onBuildConnectSuccess();
        Host.idle();
        assertTrue(serviceGot("requestRemoteDesktop [0, 1]"));
        assertTrue(shown(provider, R.id.progress_container));
        assertFalse(provider.findViewById(R.id.cc_first_container).isShown());
        assertDesktopItems(provider, false);

        provider.onRemoteDesktopConnected();
        Host.idle();
        assertFalse(shown(provider, R.id.progress_container));
        assertDesktopItems(provider, true);
        // These requests are waited for, not checked at once, because they can reach the log only
        // after a single idle of the main looper.
        shadowOf(provider).clickMenuItem(R.id.cc_menu_back);
        waitForService("sendKeyEvent [4]");
        shadowOf(provider).clickMenuItem(R.id.cc_menu_home);
        waitForService("sendKeyEvent [3]");
        shadowOf(provider).clickMenuItem(R.id.cc_menu_vol_up);
        waitForService("sendKeyEvent [24]");
        shadowOf(provider).clickMenuItem(R.id.cc_menu_clear);
        waitForService("sendClear []");
        shadowOf(provider).clickMenuItem(R.id.cc_menu_color);
        waitForService("sendToggleColor [true]");
        shadowOf(provider).clickMenuItem(R.id.cc_menu_right_rotate);
        waitForService("rightRotate []");

        // Pause disables the same items that resume enables again.
        provider.onRemoteDesktopPause();
        assertDesktopItems(provider, false);
        provider.onRemoteDesktopResume();
        assertDesktopItems(provider, true);
        shadowOf(provider).clickMenuItem(R.id.cc_menu_left_rotate);
        waitForService("leftRotate []");

        // A tap on the speak button stops speaking and changes its label to turn it on again; a
        // tap on the graffiti button turns that mode on and changes its label to turn it off.
        click(provider, R.id.cc_speak_btn);
        assertTrue(serviceGot("stopSpeak []"));
        assertEquals(provider.getString(R.string.cc_turn_on), text(provider, R.id.cc_speak_btn));
        click(provider, R.id.cc_graffiti_btn);
        assertTrue(serviceGot("setGraffitiMode [true]"));
        assertEquals(provider.getString(R.string.cc_graffiti_off),
                text(provider, R.id.cc_graffiti_btn));

        provider.onRemoteDesktopDisconnected();
        assertDesktopItems(provider, false);
        // Asked again, the desktop is refused; asked once more, it fails to start.
        click(provider, R.id.cc_request_btn);
        // Two requests so far: the one sent on connection and this tap.
        assertEquals(2, timesServiceGot("requestRemoteDesktop [0, 1]"));
        assertTrue(shown(provider, R.id.progress_container));
        // A refusal and a failed start both hide the progress view.
        provider.onRemoteDesktopRespond(false);
        assertFalse(shown(provider, R.id.progress_container));
        click(provider, R.id.cc_request_btn);
        provider.onRemoteDesktopStartFailed();
        assertFalse(shown(provider, R.id.progress_container));

        // Back returns to the first container and hides the desktop, but the activity stays open.
        provider.onBackPressed();
        Host.idle();
        assertTrue(provider.findViewById(R.id.cc_first_container).isShown());
        assertFalse(provider.findViewById(R.id.cc_desktop).isShown());
        assertFalse(provider.isFinishing());
        // The next connection shows the same control fragment, which asks for the desktop again.
        provider.onBuildConnectSuccess();
        Host.idle();
        assertTrue(provider.findViewById(R.id.cc_desktop).isShown());
        // Four requests in all: on the first connection, at the two taps and on this new
        // connection.
        assertEquals(4, timesServiceGot("requestRemoteDesktop [0, 1]"));
    }
}
