/*
 * Records video with the legacy android.hardware.Camera API behind SimpleCameraImpl. When a
 * surface becomes available, the camera is opened, its parameters loaded and the preview started;
 * when the surface is destroyed, any recording is stopped and the camera released. startRecording
 * unlocks the camera, configures a MediaRecorder from a CamcorderProfile and writes a clip path
 * and an info path into the cache directory. It keeps at most five paths of each kind and deletes
 * older files. Each clip is capped at 60 seconds and the max-duration event starts the next one,
 * so recording runs in one-minute segments until it is stopped.
 */
package com.brilabex.aura.blackbox.camera.api;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.TextureView;
import android.widget.Toast;

import com.brilabex.aura.helper.CrashlyticsHelper;
import com.brilabex.aura.helper.SToast;
import com.brilabex.aura.utils.PermissionUtils;
import com.brilabex.aura_voucher.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SimpleCamera1 extends SimpleCameraImpl implements MediaRecorder.OnInfoListener {
    /**
     * Null until initCamera opens a camera and again after the surface is destroyed;
     * isCameraOpened reports exactly this.
     */
    private Camera mCamera;
    /**
     * Created anew for each recording, then released and nulled when it stops or fails to start.
     */
    private MediaRecorder mRecorder;
    /**
     * Cached by loadCameraParameters; setRecorder reads the supported video sizes from it, so it
     * must be loaded before recording.
     */
    private Camera.Parameters mCameraParameters;
    private int mCameraId;

    public SimpleCamera1(Context context, Callback callback, TextureView cameraView) {
        super(context, callback, cameraView);
    }

    @Override
    public void surfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without camera permission this returns with no callback at all;
        // SimpleCameraView.cameraPermissionGranted calls it again later.
        if (!PermissionUtils.checkPermission(mContext, Manifest.permission.CAMERA)) {
            return;
        }

        if (!initCamera()) {
            mCallback.onCameraOpenFailed();
            return;
        }

        // Also reached when the device reports no cameras, because initCamera then succeeds with
        // mCamera still null.
        if (!loadCameraParameters()) {
            showInitErrorToast();
            return;
        }

        startCameraPreview(surface);
    }

    @Override
    public void surfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Only the orientation is applied again, and runtime failures are logged, not thrown.
        try {
            setCameraPreviewAndRecorderOrientation();
        } catch (RuntimeException e) {
            CrashlyticsHelper.logException("SimpleCamera1", "surfaceTextureSizeChanged", e, false);
        }
    }

    @Override
    public boolean surfaceTextureDestroyed(SurfaceTexture surface) {
        // Recording stops first so the recorder no longer holds the camera when it is released.
        if (isRecording()) {
            stopRecording();
        }

        if (mCamera != null) {
            mCamera.stopPreview();
            try {
                // Takes the camera back from MediaRecorder, which got it through unlock in
                // startRecording; a failure is logged and release still runs.
                mCamera.lock();
            } catch (RuntimeException e) {
                CrashlyticsHelper.logException(getClass().getName(), "camera.lock", e);
            }
            mCamera.release();
            mCamera = null;

            mCallback.onCameraClosed();
        }

        return true;
    }


    private boolean initCamera() {
        // An already open camera is kept, so repeated surface events do not open it again.
        if (mCamera != null) {
            return true;
        }

        mCameraId = CameraUtils.getCameraId();

        // With zero cameras nothing is opened, yet true is still returned.
        if (Camera.getNumberOfCameras() != 0) {
            try {
                mCamera = Camera.open(mCameraId);
            } catch (RuntimeException e) {
                CrashlyticsHelper.logException(getClass().getName(), "getCamera", e);
                return false;
            }
        }

        return true;
    }

    private boolean loadCameraParameters() {
        if (mCamera == null) {
            return false;
        }

        mCameraParameters = mCamera.getParameters();
        if (mCameraParameters == null) {
            return false;
        }

        try {
            // Autofocus is turned off through CameraUtils; an IllegalStateException from
            // setParameters is ignored and loading still counts as success.
            mCamera.setParameters(CameraUtils.disableAutoFocus(mCameraParameters));
        } catch (IllegalStateException ignored) {}

        return true;
    }

    private void startCameraPreview(SurfaceTexture surface) {
        try {
            setCameraPreviewAndRecorderOrientation();

            // With a null surface no preview starts, yet onCameraOpened still fires.
            if (surface != null) {
                mCamera.setPreviewTexture(surface);
                mCamera.startPreview();
            }
            mCallback.onCameraOpened();
        } catch (Exception e) {
            CrashlyticsHelper.logException(getClass().getName(), "startPreview", e);
            mCallback.onCameraOpenFailed();
        }
    }

    private void setCameraPreviewAndRecorderOrientation() {
        int orientation = CameraUtils.calculateCameraOrientation(mContext, mCameraId);

        // Opens the camera lazily when none is open, so a size change can bring it back.
        if (mCamera == null && initCamera()) {
            if (!loadCameraParameters()) {
                showInitErrorToast();
                return;
            }
        }

        if (isCameraOpened()) {
            mCamera.setDisplayOrientation(orientation);
        }
        // MediaRecorder takes the hint only before prepare, so it is given only while not
        // recording; startRecording calls here before setting mIsRecording.
        if (!mIsRecording && mRecorder != null) {
            mRecorder.setOrientationHint(orientation);
        }
    }

    private void showInitErrorToast() {
        SToast.makeText(mContext, R.string.anui_webview_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isCameraOpened() {
        return mCamera != null;
    }

    /**
     * Recording
     */
    @Override
    public void startRecording() {
        mRecorder = new MediaRecorder();
        try {
            setCameraPreviewAndRecorderOrientation();
            tryToDisableCameraShutterSound();
            mIsRecording = true;

            // On this API the camera must be unlocked before MediaRecorder.setCamera can use it.
            // Setting mIsRecording first keeps later orientation updates away from the recorder
            // while it is being set up.
            mCamera.unlock();
            setRecorder();

            String videoFile = getOutputFileName();
            mRecorder.setOutputFile(videoFile);
            addFileToList(videoFile, mCachedFiles);

            // 60000 ms is one minute, after which onInfo receives MAX_DURATION_REACHED and starts
            // the next segment.
            mRecorder.setMaxDuration(60000);
            mRecorder.setOnInfoListener(this);

            prepareRecorder();

            mRecorder.start();

            String metaDataFile = createInfoFile();
            addFileToList(metaDataFile, mCachedInfoFiles);
            // The info path goes to startTicking only after the recorder has started.
            startTicking(metaDataFile);

            mCallback.onStartRecordingSuccess();
        } catch (RuntimeException e) {
            CrashlyticsHelper.logException(getClass().getName(), "startRecording", e, true);

            // The recorder that failed is released and the camera taken back from it.
            mRecorder.release();
            mRecorder = null;
            if (mCamera != null) {
                try {
                    mCamera.lock();
                } catch (RuntimeException lockException) {
                    CrashlyticsHelper.logException(getClass().getName(), "camera.lock", lockException);
                }
            }
            mIsRecording = false;
            mCallback.onStartRecordingFailed();
        }
    }

    private void tryToDisableCameraShutterSound() {
        // enableShutterSound exists only from API 17, and it is called only when the camera
        // reports that the sound can be turned off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.canDisableShutterSound) {
            try {
                mCamera.enableShutterSound(false);
            } catch (NullPointerException e) {
                CrashlyticsHelper.logException(getClass().getName(), "tryToDisableCameraShutterSound", e);
            }
        }
    }

    private void setRecorder() {
        // MediaRecorder needs this order: camera and sources, then output format, then size, rates
        // and encoders; moving a call across these groups makes it throw.
        mRecorder.setCamera(mCamera);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // The audio source and every audio setting are set only when sound is recorded.
        if (mRecordSound) {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }

        // getQuality makes sure CamcorderProfile.get gets a profile that exists for this camera.
        int cameraProfileQuality = getQuality(mCameraId, mVideoQuality);
        CamcorderProfile profile = CamcorderProfile.get(mCameraId, cameraProfileQuality);

        // Only the codecs are overridden, to H.264 and AAC; format, frame rate and bit rates come
        // from the profile.
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        profile.audioCodec = MediaRecorder.AudioEncoder.AAC;

        mRecorder.setOutputFormat(profile.fileFormat);
        mRecorder.setVideoFrameRate(profile.videoFrameRate);

        // Uses the nearest supported size rather than the profile's own size, which the camera may
        // not list.
        Camera.Size size = getBestVideoSizeForProfile(mCameraParameters.getSupportedVideoSizes(), profile);
        mRecorder.setVideoSize(size.width, size.height);
        mRecorder.setVideoEncodingBitRate(profile.videoBitRate);
        mRecorder.setVideoEncoder(profile.videoCodec);

        if (mRecordSound) {
            mRecorder.setAudioEncodingBitRate(profile.audioBitRate);
            mRecorder.setAudioChannels(profile.audioChannels);
            mRecorder.setAudioSamplingRate(profile.audioSampleRate);
            mRecorder.setAudioEncoder(profile.audioCodec);
        }
    }

    /**
     * Falls back from the requested quality to 720p, then 480p, then QUALITY_LOW; for example, a
     * negative quality on a camera with a 720p profile yields QUALITY_720P.
     */
    public static int getQuality(int cameraId, int quality) {
        if (quality >= 0 && CamcorderProfile.hasProfile(cameraId, quality)) {
            return quality;
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            return CamcorderProfile.QUALITY_720P;
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            return CamcorderProfile.QUALITY_480P;
        }
        return CamcorderProfile.QUALITY_LOW;
    }

    /**
     * Picks the supported size whose pixel area is nearest the profile's. For a 1280x720 profile
     * (921600 pixels), 1280x720 scores 0 and beats 1920x1080, which is 1152000 away. On a tie the
     * earlier entry is kept, and a null list falls back to the profile's own size.
     */
    private Camera.Size getBestVideoSizeForProfile(List<Camera.Size> supportedVideoSizes, CamcorderProfile profile) {
        if (supportedVideoSizes == null) {
            CrashlyticsHelper.logError(getClass().getName(),
                    "getSupportedVideoSizes() returned null");
            return mCamera.new Size(profile.videoFrameWidth, profile.videoFrameHeight);
        }

        int bestDistance;
        Camera.Size bestSize;
        int desiredArea = profile.videoFrameWidth * profile.videoFrameHeight;
        bestDistance = Math.abs(supportedVideoSizes.get(0).width * supportedVideoSizes.get(0).height - desiredArea);
        bestSize = supportedVideoSizes.get(0);

        for (int i = 1; i < supportedVideoSizes.size(); i++) {
            int distance = Math.abs(supportedVideoSizes.get(i).width
                    * supportedVideoSizes.get(i).height - desiredArea);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestSize = supportedVideoSizes.get(i);
            }
        }

        return bestSize;
    }

    private String getOutputFileName() {
        String filenameDate = mFileNameDateFormat.format(new Date());
        String fileName = "blackbox_" + filenameDate + ".mp4";
        // Only a path is built here; MediaRecorder creates the file.
        File output = new File(getCacheDir(), fileName);
        return output.getAbsolutePath();
    }

    /**
     * Appends at the end and, once more than five paths are held, removes the oldest and deletes
     * its file, so the sixth clip evicts the first.
     */
    private void addFileToList(String videoFile, LinkedList<String> files) {
        files.addLast(videoFile);

        if (files.size() > 5) {
            File file = new File(files.removeFirst());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void prepareRecorder() {
        try {
            // An IOException is only logged; start then fails on the unprepared recorder, and that
            // failure reaches the catch in startRecording.
            mRecorder.prepare();
        } catch (IOException e) {
            CrashlyticsHelper.logException(getClass().getName(), "prepareRecorder", e);
        }
    }

    private String createInfoFile() {
        String filenameDate = mFileNameDateFormat.format(new Date());
        String fileName = "info_" + filenameDate + ".txt";
        File output = new File(getCacheDir(), fileName);
        return output.getAbsolutePath();
    }

    private File getCacheDir() {
        // Prefers the external cache and falls back to internal storage when it is unavailable,
        // creating the directory if it is missing.
        File cacheDir = mContext.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = mContext.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    @Override
    public void stopRecording() {
        // Ticking stops before the null check, so it stops even when no recorder exists.
        stopTicking();

        if (mRecorder == null) {
            return;
        }

        try {
            // stop throws when nothing valid was recorded yet; the recorder is still released and
            // the stop reported.
            mRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mRecorder.release();
        mRecorder = null;

        mIsRecording = false;
        mCallback.onRecordingStopped();
    }

    @Override
    public void stopAndRestart(boolean forceRestart) {
        stopRecording();

        // A forced restart discards the cached files before the new recording begins.
        if (forceRestart) {
            cleanUpFiles();
        }

        try {
            if (mCamera != null) {
                // reconnect takes the camera back after the recorder used it, before
                // startRecording unlocks it again.
                mCamera.reconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        startRecording();
    }

    @Override
    public void saveRecordingAndContinue() {
        // Does nothing when not recording; otherwise the finished clip is moved only if
        // allFilesExists is true, and recording resumes at once.
        if (mIsRecording) {
            stopRecording();

            if (allFilesExists()) {
                moveTempFileToPublicStorage();
            }

            try {
                if (mCamera != null) {
                    mCamera.reconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            startRecording();
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Only the max-duration event is handled, and that restart keeps the cached files.
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                stopAndRestart(false);
                break;
        }
    }
}
