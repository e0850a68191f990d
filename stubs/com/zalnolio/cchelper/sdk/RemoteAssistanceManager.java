/*
 * Stand-in for the maker's remote-assistance SDK, which cannot be had. The real service relays one
 * phone's screen and input to another; this one only keeps the registered callbacks and the
 * controlled-session flag, and logs each request it is given (tag RemoteAssistanceManager, the
 * request's name and its arguments). It answers nothing by itself: a run or a test plays the
 * service by calling the callbacks that getMasterControlCallbacks and getControlledCallbacks give.
 */
package com.zalnolio.cchelper.sdk;

import android.util.Log;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteAssistanceManager {
    private static final String TAG = "RemoteAssistanceManager";
    private static final RemoteAssistanceManager sInstance = new RemoteAssistanceManager();

    private final List<MasterControlCallbacks> mMasterCallbacks =
            new CopyOnWriteArrayList<MasterControlCallbacks>();
    private final List<ControlledCallbacks> mControlledCallbacks =
            new CopyOnWriteArrayList<ControlledCallbacks>();
    private volatile boolean mStartControled = false;

    public static RemoteAssistanceManager getInstance() {
        return sInstance;
    }

    private void log(String request, Object... args) {
        Log.d(TAG, request + " " + Arrays.toString(args));
    }

    public void registerMasterControlCallbacks(MasterControlCallbacks callbacks) {
        if (!mMasterCallbacks.contains(callbacks)) {
            mMasterCallbacks.add(callbacks);
        }
    }

    public void unregisterMasterControlCallbacks(MasterControlCallbacks callbacks) {
        mMasterCallbacks.remove(callbacks);
    }

    public void registerControlledCallbacks(ControlledCallbacks callbacks) {
        if (!mControlledCallbacks.contains(callbacks)) {
            mControlledCallbacks.add(callbacks);
        }
    }

    public void unregisterControlledCallbacks(ControlledCallbacks callbacks) {
        mControlledCallbacks.remove(callbacks);
    }

    public List<MasterControlCallbacks> getMasterControlCallbacks() {
        return new ArrayList<MasterControlCallbacks>(mMasterCallbacks);
    }

    public List<ControlledCallbacks> getControlledCallbacks() {
        return new ArrayList<ControlledCallbacks>(mControlledCallbacks);
    }

    /**
     * True from the client's acceptance of a control request until the client side stops.
     */
    public boolean isStartControled() {
        return mStartControled;
    }

    public void startRequestMaster(String providerId, String password, int mode, String clientId) {
        log("startRequestMaster", providerId, password, mode, clientId);
    }

    public void cancelRequestMaster() {
        log("cancelRequestMaster");
    }

    public void respondOtherRequestMaster(boolean accept) {
        log("respondOtherRequestMaster", accept);
    }

    public void stopMaster() {
        log("stopMaster");
    }

    public void startRequestControlled(String providerId) {
        log("startRequestControlled", providerId);
    }

    public void respondOtherRequestControlled(boolean accept) {
        log("respondOtherRequestControlled", accept);
        if (accept) {
            mStartControled = true;
        }
    }

    public void stopControlled() {
        log("stopControlled");
        mStartControled = false;
    }

    public void requestStatusBySingleIdMaster(String zalnolioId) {
        log("requestStatusBySingleIdMaster", zalnolioId);
    }

    public void requestStatusByMultiIdMaster(List<String> zalnolioIds) {
        log("requestStatusByMultiIdMaster", zalnolioIds);
    }

    public void requestStatusBySingleIdControlled(String zalnolioId) {
        log("requestStatusBySingleIdControlled", zalnolioId);
    }

    public void requestStatusByMultiIdControlled(List<String> zalnolioIds) {
        log("requestStatusByMultiIdControlled", zalnolioIds);
    }

    public void setSurfaceViewMaster(SurfaceView surfaceView) {
        log("setSurfaceViewMaster", surfaceView);
    }

    public void requestRemoteDesktop(short screenWidth, short screenHeight) {
        log("requestRemoteDesktop", screenWidth, screenHeight);
    }

    public void sendClear() {
        log("sendClear");
    }

    public void sendKeyEvent(short keyCode) {
        log("sendKeyEvent", keyCode);
    }

    public void startSpeak() {
        log("startSpeak");
    }

    public void stopSpeak() {
        log("stopSpeak");
    }

    public void setGraffitiMode(boolean start) {
        log("setGraffitiMode", start);
    }

    public void sendToggleColor(boolean defaultColor) {
        log("sendToggleColor", defaultColor);
    }

    public void rightRotate() {
        log("rightRotate");
    }

    public void leftRotate() {
        log("leftRotate");
    }
}
