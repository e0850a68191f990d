/*
 * Links the wait fragment, the remote-assistance manager and the answer screen on the controlled
 * side. When the fragment picks a provider, a request starts through the manager. A request from
 * another phone opens ProviderRequestControlActivity, whose answer comes back as a local broadcast
 * and is passed to the manager. Callbacks and the receiver are registered in onCreate and removed
 * in onDestroy, so answers still arrive while another screen covers this one.
 */
package com.zalnolio.cchelper.xiaolajiao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;

import com.zalnolio.cchelper.sdk.ControlledCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.xiaolajiao.R;
import com.zalnolio.cchelper.xiaolajiao.contentprovider.CChelperContent;
import com.zalnolio.cchelper.xiaolajiao.fragment.ClientWaitFragment;
import com.zalnolio.cchelper.xiaolajiao.utils.UserUtils;

/**
 * 申请求助: the controlled side. Shows the wait fragment, asks the service for a provider's help
 * and answers the control requests that reach this phone.
 */
public class ClientActivity extends CChelperBaseActivity implements ControlledCallbacks,
        ClientWaitFragment.ClientWaitFragmentCallbacks {

    /**
     * These are local broadcast actions, delivered only through this app's LocalBroadcastManager;
     * all three reduce to one yes-or-no answer.
     */
    private static final String ACTION_ACCEPT_REQUEST =
            "com.zalnolio.cchelper.zuk.action_accept_request";
    private static final String ACTION_REJECT_REQUEST =
            "com.zalnolio.cchelper.zuk.action_reject_request";
    private static final String ACTION_COME_BACK = "com.zalnolio.cchelper.zuk.action_come_back";

    /**
     * The answer of ProviderRequestControlActivity: accept, or reject and come back (after the
     * timeout), which both decline.
     */
    private final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RemoteAssistanceManager.getInstance().respondOtherRequestControlled(
                    ACTION_ACCEPT_REQUEST.equals(intent.getAction()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        // The wait fragment's loader needs the store's URIs at once; the provider sets them only
        // when it is first created, which a host may put off until its first use.
        CChelperContent.init(this);

        // After a recreation the FragmentManager has already restored the fragment, so no second
        // one is added. The callbacks are set on whichever instance is found or made, on every
        // creation.
        ClientWaitFragment fragment = (ClientWaitFragment) getSupportFragmentManager()
                .findFragmentById(R.id.cc_fragment_content);
        if (fragment == null) {
            fragment = new ClientWaitFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.cc_fragment_content, fragment).commit();
        }
        fragment.setClientWaitFragmentCallbacks(this);

        // Pairs with the unregister calls in onDestroy; both sides use the same
        // application-context LocalBroadcastManager.
        RemoteAssistanceManager.getInstance().registerControlledCallbacks(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ACCEPT_REQUEST);
        filter.addAction(ACTION_REJECT_REQUEST);
        filter.addAction(ACTION_COME_BACK);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mRequestReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so no broadcast or callback reaches the activity once it
        // is gone.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(mRequestReceiver);
        RemoteAssistanceManager.getInstance().unregisterControlledCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void onRequestProvider(String providerId, String zalnolioId, String phoneNumber,
            String providerName) {
        // Only providerId is sent; the other details from the fragment are not used here.
        RemoteAssistanceManager.getInstance().startRequestControlled(providerId);
    }

    @Override
    public void onLogout() {
        // The controlled session is stopped before the screen closes.
        RemoteAssistanceManager.getInstance().stopControlled();
        finish();
    }

    @Override
    public void onOtherRequestConnect(String zalnolioId, String phoneNumber) {
        // The answer screen gets the caller's id and phone. Its decision comes back through
        // mRequestReceiver, not as an activity result.
        Intent intent = new Intent(this, ProviderRequestControlActivity.class);
        intent.putExtra("zalnolio_id", zalnolioId);
        intent.putExtra("phone", phoneNumber);
        startActivity(intent);
    }

    /**
     * The provider that helps is kept, newest first in the list.
     */
    @Override
    public void onRequestPairSuccess(String providerZalnolioId, String providerPhone) {
        // Stored under PROVIDER_URI; the master side keeps the other party under USER_URI instead.
        UserUtils.saveContact(this, CChelperContent.PROVIDER_URI, providerZalnolioId,
                providerPhone);
    }

    /**
     * The remaining ControlledCallbacks do nothing on this screen, so any of those events is
     * dropped.
     */
    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onBrokerError(int errorType) {
    }

    @Override
    public void onServerError(int error) {
    }

    @Override
    public void onOtherCancelRequest() {
    }

    @Override
    public void onOtherCancelRequestAccepted() {
    }

    @Override
    public void onRespondOtherRequestTimeout() {
    }

    @Override
    public void onBuildConnectSuccess() {
    }

    @Override
    public void onRemoteDesktopConnectResult(boolean success) {
    }

    @Override
    public void onRemoteDesktopDisconnected() {
    }

    @Override
    public void onRemoteDesktopRequest() {
    }

    @Override
    public void onReceivedStringFromMaster(String string) {
    }

    @Override
    public void onRequestResult(int result) {
    }

    @Override
    public void onSendFrameCountPerSecond(int count) {
    }

    @Override
    public void onGraphicH264ModeUpdateRequest(boolean update, int count) {
    }

    @Override
    public void onReceiverMotionEventFromMaster(MotionEvent event) {
    }

    @Override
    public void onQueryStatusSingleResult(int status, String zalnolioId, String phone) {
    }

    @Override
    public void onQueryStatusMultiResult(String jsonResult) {
    }

    @Override
    public void onCancelConnection() {
    }

    @Override
    public void showFloatingControlWindow() {
    }

    @Override
    public void hideFloatingControlWindow() {
    }

    @Override
    public void onGraffitiModeToggle(boolean enable) {
    }

    @Override
    public void onCheckServiceDownload() {
    }
}
