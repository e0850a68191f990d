/*
 * Drives the request screens by standing in for the service. Each test opens a screen through
 * Host, presses its buttons, and then calls that screen's callback methods directly with the
 * values the service would send. What the app sent out is checked with serviceGot and
 * timesServiceGot. Their expected strings follow the manager's log form: the request name, a
 * space, and Arrays.toString of the arguments. Registered callbacks and the controlled flag are
 * read from the one RemoteAssistanceManager instance. Every test starts with own id 10086 stored.
 */
package com.zalnolio.cchelper.xiaolajiao;

import static com.zalnolio.cchelper.xiaolajiao.Host.click;
import static com.zalnolio.cchelper.xiaolajiao.Host.next;
import static com.zalnolio.cchelper.xiaolajiao.Host.open;
import static com.zalnolio.cchelper.xiaolajiao.Host.serviceGot;
import static com.zalnolio.cchelper.xiaolajiao.Host.shown;
import static com.zalnolio.cchelper.xiaolajiao.Host.startScreen;
import static com.zalnolio.cchelper.xiaolajiao.Host.text;
import static com.zalnolio.cchelper.xiaolajiao.Host.timesServiceGot;
import static com.zalnolio.cchelper.xiaolajiao.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.xiaolajiao.activity.ClientActivity;
import com.zalnolio.cchelper.xiaolajiao.activity.ClientRequestControlActivity;
import com.zalnolio.cchelper.xiaolajiao.activity.LoginActivity;
import com.zalnolio.cchelper.xiaolajiao.activity.ProviderActivity;
import com.zalnolio.cchelper.xiaolajiao.activity.ProviderRequestActivity;
import com.zalnolio.cchelper.xiaolajiao.activity.ProviderRequestControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The requests between the two phones, played from the service's side by calling the
 * callbacks that the screens registered.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestScreensTest {
    /**
     * The app registers its screens in this same instance, so a test can look up the screen it
     * holds and read the controlled flag directly.
     */
    private static final RemoteAssistanceManager SERVICE = RemoteAssistanceManager.getInstance();

    @Before
    public void ownId() {
        // The stored id is the providerId the app sends out, which is why 10086 leads the expected
        // startRequestMaster arguments.
        Host.storeOwnId("10086");
    }

    @After
    public void close() {
        Host.closeScreens();
    }

    /**
     * Types the number into the offer-help field and presses that screen's button. Host.next then
     * gives the ProviderRequestActivity started by the press, which the tests go on to drive.
     */
    private static ProviderRequestActivity requestFrom(ProviderActivity provider, String number) {
        ((EditText) provider.findViewById(R.id.cc_input_mobile_number)).setText(number);
        click(provider, R.id.cc_login_btn);
        return next(provider, ProviderRequestActivity.class);
    }

    @Test
    public void theProvidersRequestReachesTheServiceAndCanBeCancelled() {
        ProviderActivity provider = open(R.id.offer_help_btn, ProviderActivity.class);
        ProviderRequestActivity request = requestFrom(provider, "13900000000");
        // The request screen registers itself as master callbacks, which is what lets the service
        // reach it with results.
        assertTrue(SERVICE.getMasterControlCallbacks().contains(request));
        // Arguments in order: own id 10086, a null password, mode 0, and then the typed number as
        // client id.
        assertTrue(serviceGot("startRequestMaster [10086, null, 0, 13900000000]"));
        // No contact is stored for this number, so the name field shows the number itself.
        assertEquals("13900000000", text(request, R.id.cc_name));

        // Cancelling sends cancelRequestMaster with no arguments and closes the screen without any
        // waiting.
        click(request, R.id.cc_cancel_btn);
        assertTrue(serviceGot("cancelRequestMaster []"));
        assertTrue(request.isFinishing());
    }

    @Test
    public void resultsUpTo18CloseTheRequestScreen() {
        ProviderActivity provider = open(R.id.offer_help_btn, ProviderActivity.class);
        ProviderRequestActivity request = requestFrom(provider, "13900000000");
        // Result 19 must leave the screen open. A full second of main-looper time is run first, so
        // anything the screen posted within that second has already happened when the check is
        // made.
        request.onRequestResult(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(request.isFinishing());
        request.onRequestResult(18);
        // With result 18 the screen closes. waitFor lets that close come after the call has
        // returned.
        waitFor("the screen to close", request::isFinishing);

        // A second request from the same provider screen shows that server error 3 also closes the
        // request screen.
        request = requestFrom(provider, "13900000000");
        request.onServerError(3);
        waitFor("the screen to close", request::isFinishing);
    }

    @Test
    public void aHelpRequestIsAcceptedRejectedOrMissed() {
        ProviderActivity provider = open(R.id.offer_help_btn, ProviderActivity.class);
        // The incoming help request carries client id c-7 and its number. The model, audio mode
        // and OS type values are not checked here.
        provider.onOtherRequest("c-7", "13900000007", "phone", (short) 0, (short) 0);
        ClientRequestControlActivity ask = next(provider, ClientRequestControlActivity.class);
        assertEquals("13900000007", text(ask, R.id.cc_phone));
        assertEquals("c-7", text(ask, R.id.cc_cutecommid));
        // Accepting answers true and closes the asking screen straight away.
        click(ask, R.id.cc_accept_btn);
        assertTrue(serviceGot("respondOtherRequestMaster [true]"));
        assertTrue(ask.isFinishing());

        provider.onOtherRequest("c-7", "13900000007", "phone", (short) 0, (short) 0);
        ask = next(provider, ClientRequestControlActivity.class);
        click(ask, R.id.cc_reject_btn);
        // The counts build up over the whole test, so this first refusal gives 1 and the timeout
        // case below expects 2.
        assertEquals(1, timesServiceGot("respondOtherRequestMaster [false]"));

        provider.onOtherRequest("c-7", "13900000007", "phone", (short) 0, (short) 0);
        ask = next(provider, ClientRequestControlActivity.class);
        assertTrue(SERVICE.getMasterControlCallbacks().contains(ask));
        // On a timeout the screen stays open but swaps its tip for the timeout panel, which
        // repeats the number in cc_phone1. Only the OK press sends the refusal and closes the
        // screen.
        ask.onRespondOtherRequestTimeout();
        assertFalse(shown(ask, R.id.cc_tip_container));
        assertTrue(shown(ask, R.id.cc_timeout_container));
        assertEquals("13900000007", text(ask, R.id.cc_phone1));
        click(ask, R.id.cc_ok_btn);
        assertEquals(2, timesServiceGot("respondOtherRequestMaster [false]"));
        assertTrue(ask.isFinishing());
    }

    @Test
    public void aControlRequestIsAnsweredAndAnAcceptedOneBlocksTheStartScreen() {
        ClientActivity client = open(R.id.ask_help_btn, ClientActivity.class);
        // Provider p-9 asks to control this phone. Its number has no contact, so the stranger tip
        // is shown.
        client.onOtherRequestConnect("p-9", "13700000000");
        ProviderRequestControlActivity ask = next(client, ProviderRequestControlActivity.class);
        assertTrue(SERVICE.getControlledCallbacks().contains(ask));
        assertTrue(shown(ask, R.id.cc_stranger_tip));
        assertEquals("13700000000", text(ask, R.id.cc_phone));
        click(ask, R.id.cc_reject_btn);
        assertEquals(1, timesServiceGot("respondOtherRequestControlled [false]"));
        // The manager sets the controlled flag only on an accepting answer, so a refusal leaves it
        // false.
        assertFalse(SERVICE.isStartControled());

        client.onOtherRequestConnect("p-9", "13700000000");
        ask = next(client, ProviderRequestControlActivity.class);
        // A timeout followed by OK sends a second false, which brings the count to 2.
        ask.onRespondOtherRequestTimeout();
        assertTrue(shown(ask, R.id.cc_timeout_container));
        click(ask, R.id.cc_ok_btn);
        assertEquals(2, timesServiceGot("respondOtherRequestControlled [false]"));

        // With a contact stored for the number, the screen shows the name Mum and hides the
        // stranger tip.
        Host.addContact("13700000001", "Mum");
        client.onOtherRequestConnect("p-8", "13700000001");
        ask = next(client, ProviderRequestControlActivity.class);
        assertEquals("Mum", text(ask, R.id.cc_name));
        assertFalse(shown(ask, R.id.cc_stranger_tip));
        click(ask, R.id.cc_accept_btn);
        assertTrue(serviceGot("respondOtherRequestControlled [true]"));
        assertTrue(ask.isFinishing());
        // Accepting sets the flag, and it stays set until stopControlled runs.
        assertTrue(SERVICE.isStartControled());

        // While a session is accepted, the start screen refuses to open ask-help and shows the
        // in_use toast. getNextStartedActivity takes the next started intent off Robolectric's
        // queue, so null means nothing was started.
        LoginActivity login = startScreen();
        click(login, R.id.ask_help_btn);
        assertEquals(login.getString(R.string.in_use), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Logging out from the client screen calls stopControlled, which clears the flag again.
        shadowOf(client).clickMenuItem(R.id.logout);
        assertFalse(SERVICE.isStartControled());
    }

    @Test
    public void theRequestScreensCloseWhenTheOtherSideEndsOrOnErrors() {
        ClientActivity client = open(R.id.ask_help_btn, ClientActivity.class);
        client.onOtherRequestConnect("p-9", "13700000000");
        ProviderRequestControlActivity control = next(client,
                ProviderRequestControlActivity.class);
        // Broker error 15 leaves the control request open, while 14 closes it at once.
        control.onBrokerError(15);
        assertFalse(control.isFinishing());
        control.onBrokerError(14);
        assertTrue(control.isFinishing());

        ProviderActivity provider = open(R.id.offer_help_btn, ProviderActivity.class);
        provider.onOtherRequest("c-7", "13900000007", "phone", (short) 0, (short) 0);
        ClientRequestControlActivity help = next(provider, ClientRequestControlActivity.class);
        // On the help request, server error 10 leaves the screen open and 11 closes it.
        help.onServerError(10);
        assertFalse(help.isFinishing());
        help.onServerError(11);
        assertTrue(help.isFinishing());
    }
}
