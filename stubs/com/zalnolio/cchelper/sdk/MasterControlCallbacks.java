/*
 * Stand-in for the maker's remote-assistance SDK, which cannot be had: the callbacks that the
 * service gives the master (provider) side. Only the methods that the app overrides.
 */
package com.zalnolio.cchelper.sdk;

public interface MasterControlCallbacks {
    void onBrokerError(int errorType);

    void onServerError(int errorType);

    void onLoginSuccess();

    void onOtherRequest(String cutecommid, String phone, String model, short audioMode,
            short osType);

    void onRespondOtherRequestTimeout();

    void onBuildConnectSuccess();

    void onRequestResult(int result);

    void onRequestSuccess(String clientZalnolioId, String clientPhone);

    void onOtherCancelRequest();

    void onOtherCancelRequestAccepted();

    void onRemoteDesktopRespond(boolean accepted);

    void onRemoteDesktopPause();

    void onRemoteDesktopResume();

    void onRemoteDesktopStartFailed();

    void onRemoteDesktopDisconnected();

    void onRemoteDesktopConnected();

    void onQueryStatusSingleResult(int status, String zalnolioId, String phone);

    void onQueryStatusMultiResult(String jsonResult);

    void onReceivedStringFromControlled(String string);

    void onReceivedFrameCountFromControlled(int frameCount);

    void onRemoteDesktopUpdateH264Data(byte[] h264Data, int count);
}
