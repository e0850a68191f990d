/*
 * Shows an incoming remote-assistance request from another device. It displays the requester's
 * phone number and id, and the contact name when the number is in the address book; a stranger tip
 * appears when it is not. The user's answer leaves as a local broadcast. Accept sends
 * action_accept_request and finishes. Reject or back sends action_reject_request, or
 * action_come_back once a respond timeout has swapped in the second container. SDK callbacks are
 * registered in onCreate and unregistered in onDestroy, and cancel, server-error, connect-success
 * and most broker-error callbacks close the screen. A rotating image animates while the screen is
 * resumed.
 */
package com.zalnolio.cchelper.xiaolajiao.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolio.cchelper.sdk.ControlledCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.xiaolajiao.R;
import com.zalnolio.cchelper.xiaolajiao.utils.UserUtils;

public class ProviderRequestControlActivity extends CChelperBaseActivity implements
      ControlledCallbacks {

   /**
    * Set only by showTimeoutView; onBackPressed reads it to choose between the reject and
    * come-back broadcasts.
    */
   private boolean mRespondTimeout = false;
   /**
    * The request view and the timeout view; showTimeoutView hides the first and shows the second,
    * and nothing swaps them back.
    */
   private View mFirstContainer;
   private View mSecondContainer;

   private TextView mNameTv;
   private TextView mPhoneTv;
   private TextView mZalnolioIdTv;
   private TextView mStrangerTip;

   /**
    * A second set of requester fields, filled with the same values as the first set in onCreate.
    */
   private TextView mNameTv1;
   private TextView mPhoneTv1;
   private TextView mZalnolioIdTv1;

   private Button mRejectBtn;
   private Button mAcceptBtn;
   private Button mOkBtn;

   private ImageView infoOperatingIV;
   private Animation operatingAnim;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_provider_request_control);

      mNameTv = findViewById(R.id.cc_name);
      mPhoneTv = findViewById(R.id.cc_phone);
      mZalnolioIdTv = findViewById(R.id.cc_cutecommid);
      mStrangerTip = findViewById(R.id.cc_stranger_tip);
      mRejectBtn = findViewById(R.id.cc_reject_btn);
      mAcceptBtn = findViewById(R.id.cc_accept_btn);
      mFirstContainer = findViewById(R.id.cc_tip_container);
      mSecondContainer = findViewById(R.id.cc_timeout_container);
      mNameTv1 = findViewById(R.id.cc_name1);
      mPhoneTv1 = findViewById(R.id.cc_phone1);
      mZalnolioIdTv1 = findViewById(R.id.cc_cutecommid1);
      mOkBtn = findViewById(R.id.cc_ok_btn);
      infoOperatingIV = findViewById(R.id.request_iv);
      operatingAnim = AnimationUtils.loadAnimation(this, R.anim.requets_rotate);
      operatingAnim.setInterpolator(new LinearInterpolator());

      mRejectBtn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // Both buttons are disabled before acting, so a second tap cannot send a second
            // broadcast; onResume enables them again.
            mRejectBtn.setEnabled(false);
            mAcceptBtn.setEnabled(false);
            // Reject shares the back path, which sends the broadcast chosen by mRespondTimeout and
            // then closes the screen.
            onBackPressed();
         }
      });

      mAcceptBtn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            mRejectBtn.setEnabled(false);
            mAcceptBtn.setEnabled(false);
            // Accept broadcasts and finishes without going through onBackPressed, so no reject
            // broadcast follows the accept.
            LocalBroadcastManager
                  .getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        "com.zalnolio.cchelper.zuk.action_accept_request"));
            finish();
         }
      });

      mOkBtn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // OK reuses the back handling, so it sends action_come_back after a timeout and
            // action_reject_request before one.
            onBackPressed();
         }
      });

      Intent intent = getIntent();
      if (intent != null) {
         String zalnolioId = intent.getStringExtra("zalnolio_id");
         String phone = intent.getStringExtra("phone");
         // The contact name is looked up from the phone extra; an empty result means the number is
         // unknown.
         String name = UserUtils.getContactNameByNumber(getApplicationContext(), phone);

         if (!TextUtils.isEmpty(name)) {
            mNameTv.setText(name);
            mPhoneTv.setText(phone);
            mZalnolioIdTv.setText(zalnolioId);
            mStrangerTip.setVisibility(View.GONE);

            mNameTv1.setText(name);
            mPhoneTv1.setText(phone);
            mZalnolioIdTv1.setText(zalnolioId);
         } else {
            // Unknown number: the tip is shown, and the name views are left with whatever the
            // layout gives them.
            mStrangerTip.setVisibility(View.VISIBLE);
            mPhoneTv.setText(phone);
            mZalnolioIdTv.setText(zalnolioId);

            mPhoneTv1.setText(phone);
            mZalnolioIdTv1.setText(zalnolioId);
         }
      }

      // Paired with the unregister in onDestroy; from here on SDK callbacks may close this screen
      // or switch it to the timeout view.
      RemoteAssistanceManager.getInstance().registerControlledCallbacks(this);
   }

   @Override
   protected void onDestroy() {
      if (infoOperatingIV != null) {
         infoOperatingIV.clearAnimation();
      }
      RemoteAssistanceManager.getInstance().unregisterControlledCallbacks(this);
      super.onDestroy();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Runs on every resume, undoing the disable done by a click if the screen comes back to the
      // front.
      mRejectBtn.setEnabled(true);
      mAcceptBtn.setEnabled(true);
      // The animation restarts on each resume and is cleared in onDestroy or restarted on a
      // configuration change.
      if (operatingAnim != null) {
         infoOperatingIV.startAnimation(operatingAnim);
      }
   }

   @Override
   public void onBackPressed() {
      // Example: if the requester waits too long, onRespondOtherRequestTimeout sets the flag, and
      // back then reports coming back instead of a rejection.
      if (mRespondTimeout) {
         LocalBroadcastManager
               .getInstance(getApplicationContext())
               .sendBroadcast(new Intent("com.zalnolio.cchelper.zuk.action_come_back"));
      } else {
         LocalBroadcastManager
               .getInstance(getApplicationContext())
               .sendBroadcast(new Intent("com.zalnolio.cchelper.zuk.action_reject_request"));
      }
      super.onBackPressed();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (operatingAnim != null) {
         // Only an animation that had already started is cleared and started again, so a
         // configuration change before the first resume starts nothing.
         if (infoOperatingIV != null && operatingAnim.hasStarted()) {
            infoOperatingIV.clearAnimation();
            infoOperatingIV.startAnimation(operatingAnim);
         }
      }
   }

   private void showTimeoutView() {
      // The flag is set before the views swap, so any back press from now on sends
      // action_come_back.
      mRespondTimeout = true;
      mFirstContainer.setVisibility(View.GONE);
      mSecondContainer.setVisibility(View.VISIBLE);
   }

   /**
    * Callbacks with empty bodies have no effect on this screen.
    */
   @Override
   public void onLoginSuccess() {
   }

   @Override
   public void onBrokerError(int errorType) {
      switch (errorType) {
         // error type 15 keeps the screen open
         case 15:
            break;
         // Every broker error other than 15 closes the screen without sending any broadcast.
         default:
            finish();
            break;
      }

   }

   @Override
   public void onOtherRequestConnect(String zalnolioId, String phoneNumber) {

   }

   @Override
   public void onOtherCancelRequest() {
      // Closes directly, skipping onBackPressed, so no reject broadcast is sent for a request the
      // other side cancelled.
      finish();
   }

   @Override
   public void onOtherCancelRequestAccepted() {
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
   public void onRequestPairSuccess(String providerZalnolioId, String providerPhone) {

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
      // Closing here also sends no broadcast.
      finish();
   }

   @Override
   public void showFloatingControlWindow() {

   }

   @Override
   public void hideFloatingControlWindow() {

   }

   @Override
   public void onServerError(int error) {
      // A server error closes the screen without answering the request.
      finish();
   }

   @Override
   public void onRespondOtherRequestTimeout() {
      Log.d("dongxt", "ProviderRequestControlActivity  onRespondOtherRequestTimeout  ");
      // A timeout keeps the screen open and switches it to the second container instead of closing
      // it.
      showTimeoutView();
   }

   @Override
   public void onBuildConnectSuccess() {
      // Once a connection is built, the request screen is no longer needed and closes without a
      // broadcast.
      finish();
   }

   @Override
   public void onGraffitiModeToggle(boolean enable) {

   }

   @Override
   public void onCheckServiceDownload() {

   }

}
