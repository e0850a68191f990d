/*
 * Checks the ask-help and offer-help screens. This covers the toast for an empty number, the
 * requests sent for a typed number, and the lists of partners kept from earlier pairings. Those
 * lists are filled by calling the screens' pairing callbacks directly, as the service would. The
 * tests then press a row's request button, swipe a row to delete it, and rebuild the fragment's
 * view to see the list come back. ListView rows become child views only after layout, so row
 * checks go through waitFor. Intents the screens start are taken one by one from Robolectric's
 * queue.
 */
package com.zalnolio.cchelper.xiaolajiao;

import static com.zalnolio.cchelper.xiaolajiao.Host.click;
import static com.zalnolio.cchelper.xiaolajiao.Host.open;
import static com.zalnolio.cchelper.xiaolajiao.Host.serviceGot;
import static com.zalnolio.cchelper.xiaolajiao.Host.shown;
import static com.zalnolio.cchelper.xiaolajiao.Host.text;
import static com.zalnolio.cchelper.xiaolajiao.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.xiaolajiao.activity.ClientActivity;
import com.zalnolio.cchelper.xiaolajiao.activity.ProviderActivity;
import com.zalnolio.cchelper.xiaolajiao.activity.ProviderRequestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The ask-help and offer-help screens and the history that fills their lists.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitScreensTest {

    @Before
    public void ownId() {
        // This id appears on both screens as "Your ID: 10086" and goes out as providerId.
        Host.storeOwnId("10086");
    }

    @After
    public void close() {
        Host.closeScreens();
    }

    /**
     * Waits for the first laid-out row before handing the list back. getCount reads the adapter
     * and needs no such wait, but getChildAt does.
     */
    private static ListView listOf(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor("the list's rows", () -> list.getChildCount() > 0);
        return list;
    }

    /**
     * Builds a single-pointer event with down time and event time both set to now and meta state
     * 0. It is sent through the view's normal touch dispatch. It is then recycled back to
     * Android's pool, so it must not be used after this.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void askingForHelpByNumber() {
        ClientActivity client = open(R.id.ask_help_btn, ClientActivity.class);
        // The client screen registers itself as controlled callbacks, which is how the service
        // reaches it.
        assertTrue(RemoteAssistanceManager.getInstance().getControlledCallbacks().contains(client));
        assertTrue(shown(client, R.id.cc_first_container));
        assertEquals("Your ID: 10086", text(client, R.id.zalnolioId));

        // With the field empty, the button only shows the please-input toast.
        click(client, R.id.cc_ask_btn);
        assertEquals(client.getString(R.string.cc_please_input_number),
                ShadowToast.getTextOfLatestToast());

        ((EditText) client.findViewById(R.id.cc_input_mobile_number)).setText(" 13800000000 ");
        // The field held the number with a space on each side, and the request carries it without
        // them.
        click(client, R.id.cc_ask_btn);
        assertTrue(serviceGot("startRequestControlled [13800000000]"));
    }

    @Test
    public void providersHelpedByBeforeAreListedCalledAgainAndDeleted() {
        Host.addContact("13800000001", "Grandpa");
        ClientActivity client = open(R.id.ask_help_btn, ClientActivity.class);
        // The service pairs this phone with two providers in turn.
        client.onRequestPairSuccess("p-1", "13800000001");
        // The sleep moves the clock on between the two pairings. The rows below are expected
        // newest first, with p-2 above p-1.
        SystemClock.sleep(5);
        client.onRequestPairSuccess("p-2", "13800000002");
        waitFor("the kept providers", () -> shown(client, R.id.cc_second_container));

        ListView list = listOf(client);
        waitFor("both rows", () -> list.getChildCount() == 2);
        View newest = list.getChildAt(0);
        // The newest row has no contact, so it shows its number as the name along with id p-2. The
        // older row shows the contact name Grandpa and its number under it.
        assertEquals("13800000002", text(newest, R.id.listitem_name));
        assertEquals("p-2", text(newest, R.id.listitem_zalnolioId));
        View older = list.getChildAt(1);
        assertEquals("Grandpa", text(older, R.id.listitem_name));
        assertEquals("13800000001", text(older, R.id.listitem_phone));

        // Pressing the older row's button sends a status query for p-2 alone, one for all kept ids
        // in list order, [p-2, p-1], and a control request to p-1.
        older.findViewById(R.id.listitem_request_btn).performClick();
        assertTrue(serviceGot("requestStatusBySingleIdControlled [p-2]"));
        assertTrue(serviceGot("requestStatusByMultiIdControlled [[p-2, p-1]]"));
        assertTrue(serviceGot("startRequestControlled [p-1]"));

        // Swiped left, the newest row shows its delete item; a tap on it deletes the row.
        int y = newest.getTop() + newest.getHeight() / 2;
        // The swipe starts 5 pixels inside the list's right edge, at the newest row's middle
        // height. It moves left to 100 and then 400 pixels from the start before lifting.
        int right = list.getWidth() - 5;
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        touch(list, MotionEvent.ACTION_MOVE, right - 100, y);
        touch(list, MotionEvent.ACTION_MOVE, right - 400, y);
        touch(list, MotionEvent.ACTION_UP, right - 400, y);
        // The delete item is the first child of the row's first child.
        ImageView delete = (ImageView) ((ViewGroup) ((ViewGroup) newest).getChildAt(0))
                .getChildAt(0);
        assertTrue(delete.isShown());
        assertEquals(0xFFF93F25, ((ColorDrawable) delete.getBackground()).getColor());
        // The item must be 90 dp wide, within one pixel. At a density of 2 that would be 180
        // pixels.
        assertEquals(client.getResources().getDisplayMetrics().density * 90,
                delete.getWidth(), 1);
        assertTrue(delete.getDrawable() != null);

        // A tap where the open delete item now sits deletes the row. After Host.idle the item is
        // expected to be hidden.
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        touch(list, MotionEvent.ACTION_UP, right, y);
        Host.idle();
        assertTrue(!delete.isShown());
        // The adapter drops to one entry first, and the list's children follow only after a new
        // layout, so each change is waited for separately.
        waitFor("the deleted row to go", () -> list.getCount() == 1);
        waitFor("the row to be drawn again", () -> list.getChildCount() == 1);
        assertEquals("p-1", text(list.getChildAt(0), R.id.listitem_zalnolioId));
    }

    @Test
    public void keptProvidersAreListedAgainWhenTheAskHelpViewIsBuiltAgain() {
        ClientActivity client = open(R.id.ask_help_btn, ClientActivity.class);
        client.onRequestPairSuccess("p-1", "13800000001");
        waitFor("the kept provider", () -> shown(client, R.id.cc_second_container));
        listOf(client);

        // Detached and attached again, as on a return from the back stack, the fragment builds
        // a new view.
        FragmentManager fm = client.getSupportFragmentManager();
        // The fragment in cc_fragment_content holds the ask-help view. executePendingTransactions
        // runs each commit at once instead of leaving it queued, so detach removes the old view
        // before attach builds a new one.
        Fragment wait = fm.findFragmentById(R.id.cc_fragment_content);
        fm.beginTransaction().detach(wait).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(wait).commit();
        fm.executePendingTransactions();
        // The rebuilt view must list p-1 again and show the kept-partner container again.
        assertEquals("p-1", text(listOf(client).getChildAt(0), R.id.listitem_zalnolioId));
        assertTrue(shown(client, R.id.cc_second_container));
    }

    @Test
    public void logoutStopsTheClientAndClosesTheScreen() {
        ClientActivity client = open(R.id.ask_help_btn, ClientActivity.class);
        shadowOf(client).clickMenuItem(R.id.logout);
        // Logging out stops the client side with stopControlled and no arguments, then closes the
        // screen.
        assertTrue(serviceGot("stopControlled []"));
        assertTrue(client.isFinishing());
    }

    @Test
    public void offeringHelpByNumberOpensTheRequestScreen() {
        ProviderActivity provider = open(R.id.offer_help_btn, ProviderActivity.class);
        // The provider screen registers itself as master callbacks.
        assertTrue(RemoteAssistanceManager.getInstance().getMasterControlCallbacks()
                .contains(provider));
        assertEquals("Your ID: 10086", text(provider, R.id.zalnolioId));

        // With the field empty, the button only shows the please-input toast.
        click(provider, R.id.cc_login_btn);
        assertEquals(provider.getString(R.string.cc_please_input_number),
                ShadowToast.getTextOfLatestToast());

        ((EditText) provider.findViewById(R.id.cc_input_mobile_number)).setText("13900000000");
        click(provider, R.id.cc_login_btn);
        // The extras carry the typed number as client_id, own id 10086 as providerId, and an empty
        // zalnolio_id for a number that belongs to no kept client.
        Intent request = shadowOf(provider).getNextStartedActivity();
        assertEquals(ProviderRequestActivity.class.getName(),
                request.getComponent().getClassName());
        assertEquals("13900000000", request.getStringExtra("client_id"));
        assertEquals("10086", request.getStringExtra("providerId"));
        assertEquals("", request.getStringExtra("zalnolio_id"));
    }

    @Test
    public void clientsHelpedBeforeAreListedAndHelpedAgain() {
        ProviderActivity provider = open(R.id.offer_help_btn, ProviderActivity.class);
        provider.onRequestSuccess("c-1", "13900000001");
        waitFor("the kept client", () -> shown(provider, R.id.cc_second_container));
        // Paired again under the same id, the row is updated, not doubled.
        Host.addContact("13900000009", "Aunt");
        // The new number has a contact, so the updated row's name becomes Aunt. The row is redrawn
        // later, which is why its name is waited for.
        provider.onRequestSuccess("c-1", "13900000009");
        ListView list = listOf(provider);
        waitFor("the new number", () -> "Aunt".equals(text(list.getChildAt(0),
                R.id.listitem_name)));
        // The same id c-1 paired twice still leaves a single adapter entry.
        assertEquals(1, list.getCount());

        // The kept client's button sends status queries for c-1, alone and as a one-element list.
        // It then opens the request screen with client_id, phone and name taken from the row.
        list.getChildAt(0).findViewById(R.id.listitem_request_btn).performClick();
        assertTrue(serviceGot("requestStatusBySingleIdMaster [c-1]"));
        assertTrue(serviceGot("requestStatusByMultiIdMaster [[c-1]]"));
        Intent request = shadowOf(provider).getNextStartedActivity();
        assertEquals("c-1", request.getStringExtra("client_id"));
        assertEquals("13900000009", request.getStringExtra("phone"));
        assertEquals("Aunt", request.getStringExtra("name"));

        // A typed number of a kept client is looked up in the users table.
        ((EditText) provider.findViewById(R.id.cc_input_new_number)).setText("13900000009");
        click(provider, R.id.cc_help_btn);
        // This gives the intent from the help press, because the earlier intent was already taken
        // off the queue.
        request = shadowOf(provider).getNextStartedActivity();
        assertEquals("c-1", request.getStringExtra("zalnolio_id"));

        shadowOf(provider).clickMenuItem(R.id.logout);
        // Logging out stops the master side with stopMaster and no arguments, then closes the
        // screen.
        assertTrue(serviceGot("stopMaster []"));
        assertTrue(provider.isFinishing());
    }
}
