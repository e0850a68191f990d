/*
 * Links the wait fragment, the control fragment, the request screens and the remote-assistance
 * manager on the master side. Events from the manager open ProviderRequestActivity or
 * ClientRequestControlActivity, and their answers and cancels come back as local broadcasts.
 * onBuildConnectSuccess hides the wait fragment behind the control fragment, and back reverses
 * that. Remote-desktop events are passed down to the control fragment, and its listener calls are
 * passed up to the manager. Both fragments are found by tag after a recreation.
 */
package com.zalnolio.cchelper.xiaolajiao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.zalnolio.cchelper.sdk.MasterControlCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.zalnolio.cchelper.xiaolajiao.R;
import com.zalnolio.cchelper.xiaolajiao.contentprovider.CChelperContent;
import com.zalnolio.cchelper.xiaolajiao.fragment.ControlFragment;
import com.zalnolio.cchelper.xiaolajiao.fragment.ProviderWaitFragment;
import com.zalnolio.cchelper.xiaolajiao.utils.UserUtils;

/**
 * 提供求助: the master side. Shows the wait fragment, opens the request screens, and once a
 * connection is built shows the control fragment in its place, which drives the other phone.
 */
public class ProviderActivity extends CChelperBaseActivity implements MasterControlCallbacks,
        ProviderWaitFragment.ProviderWaitFragmentCallbacks,
        ControlFragment.OnControlFragmentListener {

    /**
     * These actions differ from ClientActivity's, so a broadcast meant for one side is not
     * received by the other.
     */
    private static final String ACTION_ACCEPT_REQUEST =
            "com.zalnolio.cchelper.zuk.offerhelp.action_accept_request";
    private static final String ACTION_REJECT_REQUEST =
            "com.zalnolio.cchelper.zuk.offerhelp.action_reject_request";
    private static final String ACTION_COME_BACK =
            "com.zalnolio.cchelper.zuk.offerhelp.action_come_back";
    private static final String ACTION_CANCEL_REQUEST =
            "com.zalnolio.cchelper.zuk.offerhelp.action_cancel_request";

    /**
     * The tags let onCreate find both fragments again after the activity is recreated.
     */
    private static final String TAG_WAIT = "wait";
    private static final String TAG_CONTROL = "control";

    private ProviderWaitFragment mWaitFragment;
    /**
     * Null until the first connection is built or a restored instance is found; every
     * remote-desktop forward checks it first.
     */
    private ControlFragment mControlFragment;

    /**
     * The answer of ClientRequestControlActivity (accept; reject and come back decline) and the
     * cancel of ProviderRequestActivity.
     */
    private final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RemoteAssistanceManager manager = RemoteAssistanceManager.getInstance();
            // Cancel withdraws this side's own request; of the three answers, only accept gives
            // true.
            if (ACTION_CANCEL_REQUEST.equals(intent.getAction())) {
                manager.cancelRequestMaster();
            } else {
                manager.respondOtherRequestMaster(
                        ACTION_ACCEPT_REQUEST.equals(intent.getAction()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragments go into this layout's cc_fragment_content container.
        setContentView(R.layout.activity_client);
        // The wait fragment's loader needs the store's URIs at once; the provider sets them only
        // when it is first created, which a host may put off until its first use.
        CChelperContent.init(this);

        FragmentManager fm = getSupportFragmentManager();
        // The wait fragment is restored by tag or added once. The control fragment is never
        // created here, only looked up, and gets its listener back when found.
        mWaitFragment = (ProviderWaitFragment) fm.findFragmentByTag(TAG_WAIT);
        if (mWaitFragment == null) {
            mWaitFragment = new ProviderWaitFragment();
            fm.beginTransaction().add(R.id.cc_fragment_content, mWaitFragment, TAG_WAIT).commit();
        }
        mWaitFragment.setProviderWaitFragmentCallbacks(this);
        mControlFragment = (ControlFragment) fm.findFragmentByTag(TAG_CONTROL);
        if (mControlFragment != null) {
            mControlFragment.setOnControlFragmentListener(this);
        }

        // Registered for the activity's whole life and paired with onDestroy, so answers sent from
        // a covering request screen still arrive.
        RemoteAssistanceManager.getInstance().registerMasterControlCallbacks(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ACCEPT_REQUEST);
        filter.addAction(ACTION_REJECT_REQUEST);
        filter.addAction(ACTION_COME_BACK);
        filter.addAction(ACTION_CANCEL_REQUEST);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mRequestReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so nothing reaches the activity after it is gone.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(mRequestReceiver);
        RemoteAssistanceManager.getInstance().unregisterMasterControlCallbacks(this);
        super.onDestroy();
    }

    /**
     * Back while the control fragment shows brings the wait fragment back; hiding the control
     * fragment ends its desktop session.
     */
    @Override
    public void onBackPressed() {
        // A null or hidden control fragment means the wait fragment is in front, so back leaves as
        // usual.
        if (mControlFragment != null && !mControlFragment.isHidden()) {
            // Only visibility changes; the control fragment stays attached, so a later
            // onBuildConnectSuccess shows the same instance again.
            getSupportFragmentManager().beginTransaction().hide(mControlFragment)
                    .show(mWaitFragment).commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequest(String clientId, String zalnolioId, String phoneNumber,
            String contactName) {
        // The request screen gets the other party's details plus this user's own id, which is read
        // from preferences and Base64-decoded; new String uses the platform's default charset.
        Intent intent = new Intent(this, ProviderRequestActivity.class);
        intent.putExtra("phone", phoneNumber);
        intent.putExtra("name", contactName);
        intent.putExtra("zalnolio_id", zalnolioId);
        intent.putExtra("client_id", clientId);
        intent.putExtra("providerId", new String(Base64.decode(
                SharedPreferencesUtils.getZalnolioId(this), Base64.DEFAULT)));
        startActivity(intent);
    }

    @Override
    public void onLogout() {
        // The master session is stopped before the screen closes.
        RemoteAssistanceManager.getInstance().stopMaster();
        finish();
    }

    @Override
    public void onOtherRequest(String cutecommid, String phone, String model, short audioMode,
            short osType) {
        // Only the caller's id and phone are passed; the model, audio mode and OS type are not
        // used. The answer returns through mRequestReceiver.
        Intent intent = new Intent(this, ClientRequestControlActivity.class);
        intent.putExtra("zalnolio_id", cutecommid);
        intent.putExtra("phone", phone);
        startActivity(intent);
    }

    /**
     * The client that was helped is kept, newest first in the list.
     */
    @Override
    public void onRequestSuccess(String clientZalnolioId, String clientPhone) {
        // Stored under USER_URI; the controlled side keeps its provider under PROVIDER_URI
        // instead.
        UserUtils.saveContact(this, CChelperContent.USER_URI, clientZalnolioId, clientPhone);
    }

    /**
     * The connection may be built while ProviderRequestActivity still covers this screen, after
     * its state was saved, so the change is committed allowing state loss.
     */
    @Override
    public void onBuildConnectSuccess() {
        // On the first connection the control fragment is created, given its listener and added
        // with its tag. Later connections show that same instance again, so it is added only once.
        if (mControlFragment == null) {
            mControlFragment = new ControlFragment();
            mControlFragment.setOnControlFragmentListener(this);
            getSupportFragmentManager().beginTransaction().hide(mWaitFragment)
                    .add(R.id.cc_fragment_content, mControlFragment, TAG_CONTROL)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().hide(mWaitFragment)
                    .show(mControlFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onRemoteDesktopRespond(boolean accepted) {
        // The control fragment exists only after a connection was built or restored, so these
        // forwards drop any event that comes before it.
        if (mControlFragment != null) {
            mControlFragment.requestRemoteDesktopResult(accepted);
        }
    }

    @Override
    public void onRemoteDesktopPause() {
        if (mControlFragment != null) {
            mControlFragment.pauseRemoteDesktop();
        }
    }

    @Override
    public void onRemoteDesktopResume() {
        if (mControlFragment != null) {
            mControlFragment.resumeRemoteDesktop();
        }
    }

    @Override
    public void onRemoteDesktopStartFailed() {
        if (mControlFragment != null) {
            mControlFragment.failedToStartRemoteDesktop();
        }
    }

    @Override
    public void onRemoteDesktopConnected() {
        if (mControlFragment != null) {
            mControlFragment.remoteDesktopConnected();
        }
    }

    @Override
    public void onRemoteDesktopDisconnected() {
        if (mControlFragment != null) {
            mControlFragment.remoteDesktopDisconnect();
        }
    }

    @Override
    public void requestRemoteDesktop(short screenWidth, short screenHeight) {
        // Each ControlFragment listener call maps to one manager call with the same arguments.
        RemoteAssistanceManager.getInstance().requestRemoteDesktop(screenWidth, screenHeight);
    }

    @Override
    public void onClear() {
        RemoteAssistanceManager.getInstance().sendClear();
    }

    @Override
    public void sendKeyEvent(short keyCode) {
        RemoteAssistanceManager.getInstance().sendKeyEvent(keyCode);
    }

    @Override
    public void onStartSpeak() {
        RemoteAssistanceManager.getInstance().startSpeak();
    }

    @Override
    public void onStopSpeak() {
        RemoteAssistanceManager.getInstance().stopSpeak();
    }

    @Override
    public void onGraffitiToggle(boolean start) {
        RemoteAssistanceManager.getInstance().setGraffitiMode(start);
    }

    @Override
    public void sendToggleColor(boolean defaultColor) {
        RemoteAssistanceManager.getInstance().sendToggleColor(defaultColor);
    }

    @Override
    public void rightRotate() {
        RemoteAssistanceManager.getInstance().rightRotate();
    }

    @Override
    public void leftRotate() {
        RemoteAssistanceManager.getInstance().leftRotate();
    }

    /**
     * The remaining MasterControlCallbacks do nothing on this screen, so their events are dropped
     * here.
     */
    @Override
    public void onBrokerError(int errorType) {
    }

    @Override
    public void onServerError(int errorType) {
    }

    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onRespondOtherRequestTimeout() {
    }

    @Override
    public void onRequestResult(int result) {
    }

    @Override
    public void onOtherCancelRequest() {
    }

    @Override
    public void onOtherCancelRequestAccepted() {
    }

    @Override
    public void onQueryStatusSingleResult(int status, String zalnolioId, String phone) {
    }

    @Override
    public void onQueryStatusMultiResult(String jsonResult) {
    }

    @Override
    public void onReceivedStringFromControlled(String string) {
    }

    @Override
    public void onReceivedFrameCountFromControlled(int frameCount) {
    }

    @Override
    public void onRemoteDesktopUpdateH264Data(byte[] h264Data, int count) {
    }
}
