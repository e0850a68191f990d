/*
 * Sends a control request to another party and shows a waiting screen until the request is
 * resolved. onCreate reads the target's phone, name and id plus the client, provider and password
 * extras, fills the labels, registers for master-control callbacks, then calls startRequestMaster
 * with provider id, password, 0 and client id. Cancel and back send a local cancel broadcast.
 * Broker and server errors, a built connection and result codes 0 to 18 close the screen through
 * release, which first waits until the activity is resumed and then 500 ms more. Confirmation that
 * the cancel was accepted closes it at once.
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

/**
 * 向对方发起控制请求并等待结果的界面.
 */
public class ProviderRequestActivity extends CChelperBaseActivity implements
        MasterControlCallbacks {

    private TextView mNameTv = null;
    private TextView mPhoneTv = null;
    private TextView mZalnolioIdTv = null;
    private Button mCancelButton = null;

    /**
     * These start as empty strings but are overwritten by the intent extras, which may be null.
     * TextUtils.isEmpty treats both cases the same below.
     */
    private String mPhone = "";
    private String mName = "";
    private String mZalnolioId = "";

    private Animation operatingAnim;
    private ImageView infoOperatingIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("helperlog", "ProviderRequestActivity onCreate");
        setContentView(R.layout.activity_provider_request);
        mNameTv = findViewById(R.id.cc_name);
        mPhoneTv = findViewById(R.id.cc_phone);
        mZalnolioIdTv = findViewById(R.id.cc_cutecommid);
        mCancelButton = findViewById(R.id.cc_cancel_btn);

        // 正在加载动画效果
        infoOperatingIV = findViewById(R.id.request_iv);
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.requets_rotate);
        operatingAnim.setInterpolator(new LinearInterpolator());

        Intent intent = getIntent();
        if (intent != null) {
            mPhone = intent.getStringExtra("phone");
            mName = intent.getStringExtra("name");
            mZalnolioId = intent.getStringExtra("zalnolio_id");
            clientId = intent.getStringExtra("client_id");
            providerId = intent.getStringExtra("providerId");
            password = intent.getStringExtra("password");
        }

        // Falls back to the client id when no name was passed. The phone and id labels keep their
        // layout text when their extras are empty.
        if (!TextUtils.isEmpty(mName)) {
            mNameTv.setText(mName);
        } else {
            mNameTv.setText(clientId);
        }

        if (!TextUtils.isEmpty(mPhone)) {
            mPhoneTv.setText(mPhone);
        }

        if (!TextUtils.isEmpty(mZalnolioId)) {
            mZalnolioIdTv.setText(mZalnolioId);
        }

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel shares the back path, so it also sends the cancel broadcast.
                onBackPressed();

            }
        });
        // Registration comes before startRequestMaster, so callbacks the request triggers reach
        // this activity.
        RemoteAssistanceManager.getInstance().registerMasterControlCallbacks(this);
        RemoteAssistanceManager.getInstance().startRequestMaster(providerId, password,0,clientId);
    }

    @Override
    public void onBackPressed() {
        // The cancellation is reported as a local broadcast, not as a call on the manager; super
        // then handles the back press.
        Intent cancelIntent = new Intent("com.zalnolio.cchelper.zuk.offerhelp.action_cancel_request");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        manager.sendBroadcast(cancelIntent);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (operatingAnim != null) {
            infoOperatingIV.startAnimation(operatingAnim);
        }
        // Set after the animation restarts. A release thread waiting in the background proceeds
        // only once this is true.
        mResumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a pending release keeps waiting while the screen is in
        // the background.
        mResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no callback reaches this activity while it is being torn down.
        RemoteAssistanceManager.getInstance().unregisterMasterControlCallbacks(this);
        if (infoOperatingIV != null) {
            infoOperatingIV.clearAnimation();
        }
        Log.d("helperlog", "ProviderRequestActivity onDestroy");
        super.onDestroy();
    }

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

    @Override
    public void onBrokerError(int errorType) {
        release();
    }

    @Override
    public void onServerError(int errorType) {
        release();
    }

    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onOtherRequest(String cutecommid, String phone, String model,
            short audioMode, short osType) {
        
    }

    @Override
    public void onRespondOtherRequestTimeout() {

        Log.d("helperlog", "ProviderRequestActivity  onRespondOtherRequestTimeout");
    }

    /**
     * A built connection also ends the wait, closing the screen through release just as the error
     * paths do.
     */
    @Override
    public void onBuildConnectSuccess() {
        release();
    }

    // 等待界面回到前台后再延时关闭
    private void release() {
        // A background thread loops on the volatile mResumed until it is true, sleeps 500 ms, then
        // posts finish with runOnUiThread so it runs on the main thread. For example, a result
        // that arrives while the screen is paused closes it half a second after the user returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mResumed) {
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onRequestResult(int result) {
        // Result codes 0 through 18 close the screen through release; any other value, such as 19
        // or -1, leaves it waiting.
        switch (result) {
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
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                release();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestSuccess(String clientZalnolioId, String clientPhone) {
    }

    @Override
    public void onOtherCancelRequest() {
    }

    /**
     * Confirmation that the cancel went through closes the screen at once, without release's wait
     * for the resumed state.
     */
    @Override
    public void onOtherCancelRequestAccepted() {
        finish();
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

    /**
     * volatile because the release thread reads it while the main thread writes it in onResume and
     * onPause.
     */
    private volatile boolean mResumed = false;
    /**
     * providerId, password and clientId are filled from the intent in onCreate and passed straight
     * to startRequestMaster; clientId is also the fallback name label.
     */
    private String providerId = "";
    private String password = "";
    private String clientId = "";

    @Override
    public void onQueryStatusSingleResult(int result, String zalnolioId, String phone) {
        Log.d("querylog", "onQueryStatusSingleResult result="+result);
    }

    @Override
    public void onQueryStatusMultiResult(String jsonResult) {
        Log.d("querylog", "onQueryStatusMultiResult jsonResult="+jsonResult);
    }

    @Override
    public void onReceivedStringFromControlled(String string) {
        Log.d("helperlog", "ProviderRequestActivity  onClientSendString string " + string);
    }

    @Override
    public void onReceivedFrameCountFromControlled(int frameCount) {
        Log.d("frameCount", "ProviderRequestActivity onReceivedFrameCountFromControlled  frameCount = "
                + frameCount);
    }

    @Override
    public void onRemoteDesktopUpdateH264Data(byte[] h264Data, int size) {
        Log.d("helperlog", "ProviderRequestActivity  onRemoteDesktopUpdateH264Data count " + size + ",h264 = " + new String(h264Data));
    }
}
