/*
 * Stand-in for the maker's remote-assistance SDK, which cannot be had: the callbacks that the
 * service gives the controlled (client) side. Only the methods that the app overrides.
 */
package com.zalnolio.cchelper.sdk;

import android.view.MotionEvent;

public interface ControlledCallbacks {
    void onLoginSuccess();

    void onBrokerError(int errorType);

    void onServerError(int error);

    void onOtherRequestConnect(String zalnolioId, String phoneNumber);

    void onOtherCancelRequest();

    void onOtherCancelRequestAccepted();

    void onRespondOtherRequestTimeout();

    void onBuildConnectSuccess();

    void onRemoteDesktopConnectResult(boolean success);

    void onRemoteDesktopDisconnected();

    void onRemoteDesktopRequest();

    void onRequestPairSuccess(String providerZalnolioId, String providerPhone);

    void onReceivedStringFromMaster(String string);

    void onRequestResult(int result);

    void onSendFrameCountPerSecond(int count);

    void onGraphicH264ModeUpdateRequest(boolean update, int count);

    void onReceiverMotionEventFromMaster(MotionEvent event);

    void onQueryStatusSingleResult(int status, String zalnolioId, String phone);

    void onQueryStatusMultiResult(String jsonResult);

    void onCancelConnection();

    void showFloatingControlWindow();

    void hideFloatingControlWindow();

    void onGraffitiModeToggle(boolean enable);

    void onCheckServiceDownload();
}
