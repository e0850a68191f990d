/*
 * Shows an incoming control request from another party and lets the user accept or reject it.
 * onCreate fills two sets of labels, one in the tip container and one in the timeout container,
 * from the intent's phone and id extras, then registers this activity for master-control callbacks
 * until onDestroy unregisters it. Accepting, rejecting and dismissing are reported as local
 * broadcasts, not as direct calls on the manager. When the response timeout callback arrives, the
 * screen swaps to the timeout container and the back path changes from the reject broadcast to the
 * come-back broadcast. Some server errors and the other side's cancellation simply close the
 * screen.
 */
package com.zalnolio.cchelper.xiaolajiao.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolio.cchelper.sdk.MasterControlCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.xiaolajiao.R;
import com.zalnolio.cchelper.xiaolajiao.utils.UserUtils;

/**
 * 对方请求控制时的提示界面,由用户接受或拒绝该请求.
 */
public class ClientRequestControlActivity extends CChelperBaseActivity implements
        MasterControlCallbacks {

    private TextView mNameTv = null;
    private TextView mPhoneTv = null;
    private TextView mZalnolioIdTv = null;

    private TextView mNameTv1 = null;
    private TextView mPhoneTv1 = null;
    private TextView mZalnolioIdTv1 = null;
    private Button mRejectBtn = null;
    private Button mAcceptBtn = null;
    private Button mOkBtn;

    /**
     * Set only by showTimeoutView. It decides which broadcast onBackPressed sends, so the reject
     * and OK buttons, which both go through onBackPressed, report a rejection before the timeout
     * and a come-back after it.
     */
    private boolean mRespondTimeout = false;

    /**
     * Holds the request tip and the accept and reject buttons; showTimeoutView hides it.
     */
    private View mFirstContainer;
    /**
     * Made visible by showTimeoutView in place of the first container.
     */
    private View mSecondContainer;

    /**
     * Rotation loaded in onCreate, started in onResume and restarted in onConfigurationChanged.
     */
    private Animation operatingAnim;
    private ImageView infoOperatingIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_request_control);
        mNameTv = findViewById(R.id.cc_name);
        mPhoneTv = findViewById(R.id.cc_phone);
        mZalnolioIdTv = findViewById(R.id.cc_cutecommid);

        mRejectBtn = findViewById(R.id.cc_reject_btn);
        mAcceptBtn = findViewById(R.id.cc_accept_btn);

        mFirstContainer = findViewById(R.id.cc_tip_container);
        mSecondContainer = findViewById(R.id.cc_timeout_container);

        mNameTv1 = findViewById(R.id.cc_name1);
        mPhoneTv1 = findViewById(R.id.cc_phone1);
        mZalnolioIdTv1 = findViewById(R.id.cc_cutecommid1);

        mOkBtn = findViewById(R.id.cc_ok_btn);
        // 正在加载动画效果
        infoOperatingIV = findViewById(R.id.request_iv);
        // A linear interpolator keeps the rotation at a constant speed instead of easing at the
        // ends of each cycle.
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.requets_rotate);
        operatingAnim.setInterpolator(new LinearInterpolator());

        // Rejecting goes through onBackPressed, so the choice of broadcast and the closing of the
        // screen stay in one place.
        mRejectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAcceptBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The accept decision goes out as a local broadcast to whatever receiver in this
                // process listens for it. finish then closes the screen directly, bypassing
                // onBackPressed, so no reject broadcast follows.
                Intent acceptIntent = new Intent("com.zalnolio.cchelper.zuk.offerhelp.action_accept_request");
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(
                        getApplicationContext());
                manager.sendBroadcast(acceptIntent);
                finish();
            }
        });

        mOkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            String zalnolioId = intent.getStringExtra("zalnolio_id");
            String phone = intent.getStringExtra("phone");
            // The contact lookup uses the phone extra. When a name is found, both label sets get
            // name, phone and id; otherwise the name labels keep their layout text and only phone
            // and id are set.
            String name = UserUtils.getContactNameByNumber(getApplicationContext(), phone);
            if (!TextUtils.isEmpty(name)) {
                mNameTv.setText(name);
                mPhoneTv.setText(phone);
                mZalnolioIdTv.setText(zalnolioId);
                mNameTv1.setText(name);
                mPhoneTv1.setText(phone);
                mZalnolioIdTv1.setText(zalnolioId);
            } else {
                mPhoneTv.setText(phone);
                mZalnolioIdTv.setText(zalnolioId);
                mPhoneTv1.setText(phone);
                mZalnolioIdTv1.setText(zalnolioId);
            }

        }
        // Registered only after every view is bound, because callbacks such as
        // onRespondOtherRequestTimeout change the containers. The matching unregister is in
        // onDestroy.
        RemoteAssistanceManager.getInstance().registerMasterControlCallbacks(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the rotation before the activity goes away.
        if (infoOperatingIV != null) {
            infoOperatingIV.clearAnimation();
        }

        RemoteAssistanceManager.getInstance().unregisterMasterControlCallbacks(this);
        super.onDestroy();
    }

    /**
     * Runs for the system back key and for both the reject and OK buttons. Before a timeout it
     * broadcasts a rejection; after showTimeoutView it broadcasts the come-back action. Either
     * way, super then handles the back press.
     */
    @Override
    public void onBackPressed() {
        if (mRespondTimeout) {
            Intent cancelIntent = new Intent("com.zalnolio.cchelper.zuk.offerhelp.action_come_back");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(
                    getApplicationContext());
            manager.sendBroadcast(cancelIntent);
        } else {
            Intent rejectIntent = new Intent("com.zalnolio.cchelper.zuk.offerhelp.action_reject_request");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(
                    getApplicationContext());
            manager.sendBroadcast(rejectIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume, so the rotation is running again whenever the screen returns to
        // the foreground.
        if (operatingAnim != null) {
            infoOperatingIV.startAnimation(operatingAnim);
        }

    }

    /**
     * Runs when the configuration changes without the activity being recreated. A rotation that
     * has already started is cleared and restarted on the same view, so it begins again from the
     * start.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (operatingAnim != null
                && infoOperatingIV != null
                && operatingAnim.hasStarted()) {
            infoOperatingIV.clearAnimation();
            infoOperatingIV.startAnimation(operatingAnim);
        }
    }

    /**
     * Sets the flag before swapping containers, so any back press from here on sends the come-back
     * broadcast.
     */
    private void showTimeoutView() {
        mRespondTimeout = true;
        mFirstContainer.setVisibility(View.GONE);
        mSecondContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBrokerError(int errorType) {

    }

    /**
     * Codes 0 to 9 and 11 to 17 close the screen; 10 and every other value leave it open. For
     * example, errorType 3 finishes the activity and errorType 10 does nothing.
     */
    @Override
    public void onServerError(int errorType) {
        switch (errorType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // 服务器错误,退出返回
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onOtherRequest(String cutecommid, String phone, String model,
            short audioMode, short osType) {
        
    }

    /**
     * Switches to the timeout view instead of closing, so the user still sees who asked and
     * dismisses it with OK.
     */
    @Override
    public void onRespondOtherRequestTimeout() {
        Log.d("helperlog", "ClientRequestControlActivity  onRespondOtherRequestTimeout  ");
        showTimeoutView();
    }

    @Override
    public void onBuildConnectSuccess() {
    }

    @Override
    public void onRequestResult(int result) {
    }

    @Override
    public void onRequestSuccess(String clientZalnolioId, String clientPhone) {
    }

    /**
     * The other party withdrew the request. The screen closes through finish, bypassing
     * onBackPressed, so no broadcast is sent.
     */
    @Override
    public void onOtherCancelRequest() {
        finish();
    }

    @Override
    public void onOtherCancelRequestAccepted() {
    }

    @Override
    public void onRemoteDesktopRespond(boolean accepted) {
    }

    @Override
    public void onRemoteDesktopPause() {
    }

    @Override
    public void onRemoteDesktopResume() {
    }

    @Override
    public void onRemoteDesktopStartFailed() {
    }
    
    @Override
    public void onRemoteDesktopDisconnected() {
    }

    @Override
    public void onRemoteDesktopConnected() {
    }

    @Override
    public void onQueryStatusSingleResult(int status, String zalnolioId, String phone) {
    }

    @Override
    public void onQueryStatusMultiResult(String jsonResult) {
    }

    @Override
    public void onReceivedStringFromControlled(String string) {
        Log.d("helperlog", "ClientRequestControlActivity  Recevied onClientSendString string " + string);
    }

    @Override
    public void onReceivedFrameCountFromControlled(int frameCount) {
        Log.d("frameCount", "clientRequestControlon onReceivedFrameCountFromControlled  frameCount = "
                +frameCount);
    }

    @Override
    public void onRemoteDesktopUpdateH264Data(byte[] h264Data, int count) {
        Log.d("helperlog", "ClientRequestControlActivity  onRemoteDesktopUpdateH264Data count " + count + ",h264 = " + new String(h264Data));
    }
}
