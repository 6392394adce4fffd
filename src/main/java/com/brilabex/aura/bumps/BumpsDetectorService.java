/*
 * Android service that hosts the bump detector on a dedicated worker thread and relays label
 * requests and replies with a bound client over Messengers. onCreate starts a HandlerThread and
 * passes its looper to both the location manager and the detector. Outgoing messages go to the
 * client's Messenger, taken from the bind intent. Incoming code-1 messages carry a label back to
 * the detector. onDestroy tears down the detector first and then stops the worker thread.
 */
package com.brilabex.aura.bumps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class BumpsDetectorService extends Service implements BumpsServiceInterface {

    private Messenger mFragmentMessenger;
    private Messenger mMyMessenger;
    private HandlerThread mHandlerThread;
    private Looper mLooper;
    private BumpsDetector mBumpsDetector;

    @Override
    public void onCreate() {
        super.onCreate();

        // The no-argument Handler binds to the thread that runs onCreate, which is the main
        // thread, so label replies are handled there and not on the worker thread.
        mMyMessenger = new Messenger(new MessageHandler());
        // Must run before the location manager is built, because that constructor reads mLooper.
        startHandler();
        BumpsLocator bumpsLocator = new BumpsLocator();
        GoogleApiLocationManager googleApiLocationManager = new GoogleApiLocationManager(this, mLooper, bumpsLocator);
        mBumpsDetector = new BumpsDetector(this, googleApiLocationManager, mHandlerThread.getLooper(), bumpsLocator);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent.hasExtra("MESSENGER")) {
            // This stored Messenger is the only target of sendMessage; until a client binds with a
            // MESSENGER extra it stays null.
            mFragmentMessenger = (Messenger) intent.getExtras().get("MESSENGER");
        }
        return mMyMessenger != null ? mMyMessenger.getBinder() : null;
    }

    @Override
    public void onDestroy() {
        mBumpsDetector.onDestroy();

        stopHandler();
        super.onDestroy();
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    long bumpTimestamp = msg.getData().getLong("BUMP TIMESTAMP");
                    long labelTimestamp = msg.getData().getLong("LABEL TIMESTAMP");
                    int id = msg.getData().getInt("BUMP ID");
                    // Any of these keys missing from the bundle reads as 0.
                    int label = msg.getData().getInt("BUMP LABEL");

                    mBumpsDetector.labelData(label, id, bumpTimestamp, labelTimestamp);

                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void sendMessage(Bundle bundle, int what) {
        Message message = Message.obtain(null, what);
        message.setData(bundle);
        try {
            // A RemoteException is only printed, and the message is lost.
            mFragmentMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void startHandler() {
        mHandlerThread = new HandlerThread("BumpsDetectorService[computing]");
        mHandlerThread.start();
        mLooper = mHandlerThread.getLooper();
    }

    private void stopHandler() {
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            mHandlerThread.interrupt();
            mHandlerThread.quit();
        }
        // Quits the same looper that the detector's sensor handlers use, so it runs after the
        // detector has already unregistered its listeners.
        mLooper.quit();
        mLooper = null;
        mHandlerThread = null;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
