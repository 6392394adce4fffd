/*
 * Hosts a camera preview on a TextureView and hands all camera and recording work to one
 * SimpleCameraImpl, chosen once at construction. SimpleCamera2 is used when the device runs
 * Lollipop or later and FEATURE_CAMERA_API_2 is set; otherwise SimpleCamera1 is used. The view is
 * its own surface listener and passes each surface event to the implementation. The private
 * CallbackBridge receives the implementation's events and passes them, in registration order, to
 * every Callback added through addCallback. The public recording and file methods only delegate,
 * so their rules are those of the chosen implementation.
 */
package com.brilabex.aura.blackbox.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brilabex.aura.blackbox.camera.api.SimpleCamera1;
import com.brilabex.aura.blackbox.camera.api.SimpleCamera2;
import com.brilabex.aura.blackbox.camera.api.SimpleCameraImpl;
import com.brilabex.aura.generated.features.BrilabexFeatures;
import com.brilabex.aura.helper.ObjectHandler;
import com.brilabex.aura.settings.data.SettingsManager;

import java.util.ArrayList;

public class SimpleCameraView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Stays null when the view is built in the layout editor, because init skips creating it
     * there, yet the delegating methods dereference it.
     */
    private SimpleCameraImpl mSimpleCameraImpl;
    /**
     * Starts true and only records the last minimize or maximize call, not the measured size.
     */
    private boolean mIsMaximized = true;
    private CallbackBridge mCallbackBridge;

    public SimpleCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        // Created before the implementation because it is passed to the implementation's
        // constructor as its event sink.
        mCallbackBridge = new CallbackBridge();
        if (!isInEditMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BrilabexFeatures.FEATURE_CAMERA_API_2) {
                mSimpleCameraImpl = new SimpleCamera2(context, mCallbackBridge, this);

                // The debug check is asynchronous, so the toast naming the chosen API can appear
                // after construction returns, and only when debug mode is on.
                SettingsManager.nativeIsDebugEnabledAsync(new ObjectHandler.ResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean debugEnabled) {
                        if (debugEnabled) {
                            Toast.makeText(context, "Camera API 2", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                mSimpleCameraImpl = new SimpleCamera1(context, mCallbackBridge, this);

                SettingsManager.nativeIsDebugEnabledAsync(new ObjectHandler.ResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean debugEnabled) {
                        if (debugEnabled) {
                            Toast.makeText(context, "Camera API 1", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
        // Registered outside the edit-mode check, so the view listens for surface events in the
        // layout editor too.
        setSurfaceTextureListener(this);
    }

    /**
     * Lifecycle methods
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The implementation receives the surface first, and only then are listeners notified.
        surfaceTextureAvailable(surface, width, height);
        mCallbackBridge.onSurfaceTextureAvailable();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mSimpleCameraImpl.surfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Listeners are told before the implementation tears down; the returned boolean goes back
        // to TextureView, where true means the view releases the SurfaceTexture itself.
        mCallbackBridge.onSurfaceTextureDestroyed();

        return mSimpleCameraImpl.surfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }


    /**
     * If the surface already exists, its availability callback has already fired, possibly before
     * permission was granted, so the camera is opened here with the current size and listeners are
     * not notified again. If there is no surface yet, re-registering lets
     * onSurfaceTextureAvailable open the camera later.
     */
    public void cameraPermissionGranted() {
        SurfaceTexture surface = getSurfaceTexture();
        if (surface != null) {
            surfaceTextureAvailable(surface, getWidth(), getHeight());
        } else {
            setSurfaceTextureListener(this);
        }
    }

    private void surfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSimpleCameraImpl.surfaceTextureAvailable(surface, width, height);
    }


    public boolean isCameraOpened() {
        return mSimpleCameraImpl.isCameraOpened();
    }

    public void addCallback(Callback callback) {
        mCallbackBridge.add(callback);
    }

    public void startRecording() {
        mSimpleCameraImpl.startRecording();
    }

    public void stopRecording() {
        mSimpleCameraImpl.stopRecording();
    }

    public void stopAndRestart(boolean forceRestart) {
        mSimpleCameraImpl.stopAndRestart(forceRestart);
    }

    public void saveRecordingAndContinue() {
        mSimpleCameraImpl.saveRecordingAndContinue();
    }

    public boolean isRecording() {
        return mSimpleCameraImpl.isRecording();
    }

    public int getVideoQuality() {
        return mSimpleCameraImpl.getVideoQuality();
    }

    public void setVideoQuality(int quality) {
        mSimpleCameraImpl.setVideoQuality(quality);
    }

    public void setRecordSound(boolean recordSound) {
        mSimpleCameraImpl.setRecordSound(recordSound);
    }

    public boolean allFilesExists() {
        return mSimpleCameraImpl.allFilesExists();
    }

    public void cleanUpFiles() {
        mSimpleCameraImpl.cleanUpFiles();
    }

    public void moveTempFileToPublicStorage() {
        mSimpleCameraImpl.moveTempFileToPublicStorage();
    }

    /**
     * Shrinks the view to 1x1 pixel instead of removing it; this method does not tear down the
     * surface or the camera. It requires layout params, so the view must already be inside a
     * layout.
     */
    public void minimize() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = 1;
        params.width = 1;
        requestLayout();
        mIsMaximized = false;
    }

    /**
     * Restores both dimensions to MATCH_PARENT, whatever size the layout declared at first.
     */
    public void maximize() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        requestLayout();
        mIsMaximized = true;
    }

    public boolean isMaximized() {
        return mIsMaximized;
    }

    /**
     * Adapts the implementation's callback interface to the public Callback type and adds the view
     * as the argument for open, fail and close events. Callbacks are never removed, and one added
     * twice is called twice.
     */
    private class CallbackBridge implements SimpleCameraImpl.Callback {
        private final ArrayList<Callback> mCallbacks;

        CallbackBridge() {
            mCallbacks = new ArrayList<>();
        }

        public void add(Callback callback) {
            mCallbacks.add(callback);
        }

        /**
         * Surface events come from the view rather than the implementation, which is why these two
         * methods are not part of SimpleCameraImpl.Callback.
         */
        void onSurfaceTextureAvailable() {
            for (Callback callback : mCallbacks) {
                callback.onCameraSurfaceTextureAvailable();
            }
        }

        void onSurfaceTextureDestroyed() {
            for (Callback callback : mCallbacks) {
                callback.onCameraSurfaceTextureDestroyed();
            }
        }

        @Override
        public void onCameraOpened() {
            for (Callback callback : mCallbacks) {
                callback.onCameraOpened(SimpleCameraView.this);
            }
        }

        @Override
        public void onCameraOpenFailed() {
            for (Callback callback : mCallbacks) {
                callback.onCameraOpenFailed(SimpleCameraView.this);
            }
        }

        @Override
        public void onCameraClosed() {
            for (Callback callback : mCallbacks) {
                callback.onCameraClosed(SimpleCameraView.this);
            }
        }

        @Override
        public void onStartRecordingSuccess() {
            for (Callback callback : mCallbacks) {
                callback.onStartRecordingSuccess();
            }
        }

        @Override
        public void onStartRecordingFailed() {
            for (Callback callback : mCallbacks) {
                callback.onStartRecordingFailed();
            }
        }

        @Override
        public void onRecordingStopped() {
            for (Callback callback : mCallbacks) {
                callback.onRecordingStopped();
            }
        }

        @Override
        public void updateUi(String date, String distance, String latitude, String longitude, String properties, String dataSource) {
            // The six strings are passed on by position, unchanged.
            for (Callback callback : mCallbacks) {
                callback.updateUi(date, distance, latitude, longitude, properties, dataSource);
            }
        }
    }


    /*
     * Public callbacks for listeners of this view
     */
    public static abstract class Callback {
        /**
         * Every method here is an empty default, so a listener overrides only the events it needs.
         */
        public void onCameraSurfaceTextureAvailable() {
        }

        public void onCameraSurfaceTextureDestroyed() {
        }

        public void onCameraOpened(SimpleCameraView cameraView) {
        }

        public void onCameraOpenFailed(SimpleCameraView cameraView) {
        }

        public void onCameraClosed(SimpleCameraView cameraView) {
        }

        public void onStartRecordingSuccess() {
        }

        public void onStartRecordingFailed() {
        }

        public void onRecordingStopped() {
        }

        /**
         * The values arrive in the order the bridge passes them, so their position, not the
         * parameter name, fixes their meaning.
         */
        public void updateUi(String date, String distance, String location, String speed, String properties, String dataSource) {
        }
    }
}
