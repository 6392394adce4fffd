/*
 * Runs as a GcmNetworkManager task that uploads one cached road-quality file and deletes it once
 * the server accepts it. onRunTask finds the file from the DIR_NAME and FILE_NAME extras under the
 * app cache directory, reads it whole into memory and gives the bytes to sendDataToServer, which
 * POSTs them as a raw octet stream. Only an HTTP 201 deletes the file and returns success. A read
 * error, any other status, or a missing, empty or unreadable file returns failure and leaves the
 * file in place. hashMD5 turns the device ANDROID_ID into a partition key header.
 */
package com.brilabex.aura.bumps;

import android.provider.Settings;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.brilabex.aura.helper.CrashlyticsHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class RoadQualityDataSender extends GcmTaskService {

    private static final String BUMPS_DETECTOR_TAG = "BUMPS_DETECTOR";
    /**
     * The endpoint can be replaced through the road.data.url system property; otherwise the
     * built-in default applies.
     */
    private final String BUMP_SERVICE_URL = System.getProperty("road.data.url", "https://road-data.example/road-data/messages");
    private final String SHARED_ACCESS_SIGNATURE = "SharedAccessSignature sr=road-data.example&sig=<SIGNATURE>&se=<EXPIRY>&skn=<KEY_NAME>";
    /**
     * Sent in the Format-Version header of every upload.
     */
    private final int FORMAT_VERSION = 4;

    @Override
    public int onRunTask(TaskParams taskParams) {
        String dirName = taskParams.getExtras().getString("DIR_NAME");
        String fileName = taskParams.getExtras().getString("FILE_NAME");

        File dir = new File(getApplicationContext().getCacheDir(), dirName);
        File file = new File(dir, fileName);

        CrashlyticsHelper.logInfo(BUMPS_DETECTOR_TAG, "RoadQualityDataSender onRunTask");

        // All four checks must hold before reading; if any fails, the block is skipped and the
        // warnings below record which checks failed.
        if (dir.exists() && file.exists() && file.length() > 0 && file.canRead()) {
            CrashlyticsHelper.logInfo(BUMPS_DETECTOR_TAG, "RoadQualityDataSender can read file, file is not empty");
            DataInputStream dataInputStream = null;
            // The buffer covers the whole file, cast to int, so the entire payload sits in memory;
            // if the file shrinks before reading, readFully throws and the task fails.
            byte[] payloadFromFile = new byte[(int) file.length()];

            try {
                dataInputStream = new DataInputStream(new FileInputStream(file));
                dataInputStream.readFully(payloadFromFile);
                CrashlyticsHelper.logInfo(BUMPS_DETECTOR_TAG, "RoadQualityDataSender read file - success");
            } catch (IOException e) {
                CrashlyticsHelper.logException(BUMPS_DETECTOR_TAG, "RoadQualityDataSender read file - fail", e);
                return GcmNetworkManager.RESULT_FAILURE;
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                        CrashlyticsHelper.logInfo(BUMPS_DETECTOR_TAG, "RoadQualityDataSender close file - success");
                    } catch (IOException e) {
                        CrashlyticsHelper.logException(BUMPS_DETECTOR_TAG, "RoadQualityDataSender close file - fail", e);
                    }
                }
            }

            // A result of 0 means no status code was obtained, and onRunTask treats it like any
            // other non-201 status.
            int response = sendDataToServer(payloadFromFile);
            if (response == HttpURLConnection.HTTP_CREATED) {
                file.delete();
                CrashlyticsHelper.logInfo(BUMPS_DETECTOR_TAG, "RoadQualityDataSender response == " + HttpURLConnection.HTTP_CREATED + ", file deleted");
                return GcmNetworkManager.RESULT_SUCCESS;
            }
        }

        // Also reached after a successful read whose upload did not return 201; then none of these
        // checks may log, but failure is still returned.
        if (!dir.exists()) CrashlyticsHelper.logWarning(BUMPS_DETECTOR_TAG, "RoadQualityDataSender dir is not exists");
        if (!file.exists()) CrashlyticsHelper.logWarning(BUMPS_DETECTOR_TAG, "RoadQualityDataSender file is not exists");
        if (file.length() == 0) CrashlyticsHelper.logWarning(BUMPS_DETECTOR_TAG, "RoadQualityDataSender file is empty");
        if (!file.canRead()) CrashlyticsHelper.logWarning(BUMPS_DETECTOR_TAG, "RoadQualityDataSender file can't be read");

        return GcmNetworkManager.RESULT_FAILURE;
    }

    private int sendDataToServer(byte[] payloadFromFile) {
        // Stays 0 if opening the connection, writing or reading the status throws.
        int response = 0;
        DataOutputStream outputStream = null;

        try {
            URL urlServer = new URL(BUMP_SERVICE_URL);
            // Wrapping the connection for Firebase Performance Monitoring records request timing;
            // the cast relies on the URL being http or https.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlServer.openConnection());
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Format-Version", String.valueOf(FORMAT_VERSION));
            String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID may be null, and in that case the BrokerProperties header is left out.
            if (androidId != null) {
                // A 32-character hex digest d gives the header value {"PartitionKey":"d"}.
                connection.setRequestProperty("BrokerProperties", String.format(Locale.ENGLISH, "{\"PartitionKey\":\"%s\"}", hashMD5(androidId)));
            }
            connection.setRequestProperty("Authorization", SHARED_ACCESS_SIGNATURE);
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(payloadFromFile);
            outputStream.flush();
            response = connection.getResponseCode();
            CrashlyticsHelper.logInfo(BUMPS_DETECTOR_TAG, "RoadQualityDataSender sendDataToServer - success");
        } catch (IOException e) {
            CrashlyticsHelper.logException(BUMPS_DETECTOR_TAG, "RoadQualityDataSender sendDataToServer - fail, response = " + response, e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                    CrashlyticsHelper.logInfo(BUMPS_DETECTOR_TAG, "RoadQualityDataSender close dataoutputstream - success");
                } catch (IOException e) {
                    CrashlyticsHelper.logException(BUMPS_DETECTOR_TAG, "RoadQualityDataSender close dataoutputstream - fail", e);
                }
            }
        }

        return response;
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, two
     * digits per byte and so 32 characters; if MD5 is unavailable, the input is returned
     * unchanged.
     */
    private static String hashMD5(String string) {
        String md5 = string;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(string.getBytes());
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : bytes) {
                stringBuilder.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            md5 = stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }
}
