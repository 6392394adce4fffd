/*
 * Checks that the bumps upload service posts a cached file to a local RoadDataServer and deletes
 * the file only after a successful upload. runTask points the service at a URL through the
 * road.data.url system property and runs one task over the file acc_data/bumps in the cache
 * directory. tearDown clears that property and stops the server. The single test must run its
 * three uploads in order: a wrong path, then the real path, then the real path again once the file
 * is gone.
 */
package com.brilabex.aura.bumps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.brilabex.aura.servers.RoadDataServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RoadQualityDataSenderTest {

    private final RoadDataServer mServer = new RoadDataServer(0);

    /**
     * The constructor has to declare Exception because the mServer field initializer is compiled
     * into it, so any checked exception from RoadDataServer's constructor is its to declare.
     */
    public RoadQualityDataSenderTest() throws Exception {
    }

    @After
    public void tearDown() {
        System.clearProperty("road.data.url");
        mServer.stop();
    }

    private static int runTask(String url) {
        // The property is set before onRunTask. The DIR_NAME and FILE_NAME extras name the
        // cache-relative file that the test writes. The return value is a GcmNetworkManager result
        // code.
        System.setProperty("road.data.url", url);
        Bundle extras = new Bundle();
        extras.putString("DIR_NAME", "acc_data");
        extras.putString("FILE_NAME", "bumps");
        return Robolectric.setupService(RoadQualityDataSender.class).onRunTask(new TaskParams("BUMPS", extras));
    }

    @Test
    public void createdUploadDeletesTheFileAndOtherAnswersKeepIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ANDROID_ID is fixed here because the BrokerProperties partition key checked below is
        // derived from it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        File file = new File(context.getCacheDir(), "acc_data/bumps");
        file.getParentFile().mkdirs();
        byte[] payload = {3, 0, 1, 2, 3, 4, 5};
        Files.write(file.toPath(), payload);

        // Swapping RoadDataServer.PATH for another path sends the request to the same server but
        // to a path it does not accept. The task then fails, the file stays and no message is
        // recorded.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, runTask(mServer.getUrl().replace(RoadDataServer.PATH, "/elsewhere")));
        assertTrue(file.exists());
        assertTrue(mServer.getMessages().isEmpty());

        assertEquals(GcmNetworkManager.RESULT_SUCCESS, runTask(mServer.getUrl()));
        assertFalse(file.exists());
        RoadDataServer.Message message = mServer.getMessages().get(0);
        assertArrayEquals(payload, message.body);
        assertEquals("4", message.headers.getFirst("Format-Version"));
        // MD5 of "abc", the device's ANDROID_ID.
        assertEquals("{\"PartitionKey\":\"900150983cd24fb0d6963f7d28e17f72\"}", message.headers.getFirst("BrokerProperties"));

        // With the file gone nothing is sent.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, runTask(mServer.getUrl()));
        // The count is still 1, from the successful upload.
        assertEquals(1, mServer.getMessages().size());
    }
}
