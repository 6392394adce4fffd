/*
 * Exercises road-bump detection at three levels: the bound service fed by simulated sensors and
 * GPS, the analyzer driven directly with hand-made samples, and the stack and bump classes on
 * their own. Time is moved forward by hand on Robolectric's clock, and the helpers turn speeds and
 * vertical accelerations into fixes and sensor readings, so each case advances in exact 100 ms
 * steps. The saved bytes are checked field by field against a 15-byte header followed by 38 bytes
 * per sample.
 */
package com.brilabex.aura.bumps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Instrumented so that the detector's clock (System.currentTimeMillis) is Robolectric's.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brilabex.aura.bumps")
public class BumpsDetectorServiceTest {

    /**
     * Speed is given in km/h and stored in m/s, so 50 becomes about 13.9, and the fix time comes
     * from the shifted Robolectric clock.
     */
    private static Location fix(double latitude, float kmh) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(17.5);
        location.setAccuracy(4.5f);
        location.setSpeed(kmh / 3.6f);
        location.setTime(ShadowSystem.currentTimeMillis());
        return location;
    }

    /**
     * Gives LocationManager a GPS fix, as the device's receiver would, and waits till the thread it
     * is delivered on has handled it.
     */
    private static void gps(ShadowLocationManager locations, Looper looper, double latitude, float kmh) {
        Location location = fix(latitude, kmh);
        location.setProvider(LocationManager.GPS_PROVIDER);
        // The elapsed-realtime stamp comes from the same shifted clock as the wall time set in
        // fix.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Idles the given looper, because the fixes are handled on the service's computing thread,
        // not on the main one.
        shadowOf(looper).idle();
    }

    /**
     * Two fixes a tenth of a degree of latitude apart, each reporting the given speed.
     */
    private static BumpsLocator moving(float kmh) {
        BumpsLocator locator = new BumpsLocator();
        locator.onLocationChanged(fix(48.1, kmh));
        locator.onLocationChanged(fix(48.2, kmh));
        return locator;
    }

    /** Vertical accelerations, one every 100 ms, with gravity straight down. */
    private static void feed(BumpsSensorCallback callback, float... vertical) {
        for (float v : vertical) {
            ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
            // Raw z minus gravity z leaves exactly v as the vertical acceleration, so 9.81 + 1.3
            // against 9.81 gives 1.3.
            callback.onSensorDataChanged(new float[]{0, 0, 9.81f + v}, new float[]{0, 0, 9.81f});
        }
    }

    private static float[] quiet(int count, float noise) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            // Alternates the sign, so quiet(4, 0.2f) gives 0.2, -0.2, 0.2, -0.2, which averages to
            // zero.
            values[i] = i % 2 == 0 ? noise : -noise;
        }
        return values;
    }

    @Test
    public void labelledBumpIsSavedWhenTheVehicleSlowsDown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gravity);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        List<Bundle> requests = new ArrayList<>();
        // Collects each message with what 1, which the service sends to ask for a bump's label;
        // the data is copied because the looper recycles a message once handleMessage returns.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    requests.add(new Bundle(msg.getData()));
                }
            }
        });
        // The client messenger travels in the start intent, and the binder returned by onBind
        // carries the replies back.
        Intent intent = new Intent(context, BumpsDetectorService.class).putExtra("MESSENGER", client);
        ServiceController<BumpsDetectorService> controller = Robolectric.buildService(BumpsDetectorService.class, intent).create();
        Messenger service = new Messenger(controller.get().onBind(intent));
        File file = new File(context.getCacheDir(), "acc_data/bumps");
        // The location client connects on the main looper; fixes then reach the service's thread.
        ShadowLooper.idleMainLooper();
        // Picks the live thread by its name; fixes delivered to it are handled only when this
        // looper is idled.
        Looper computing = ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("BumpsDetectorService[computing]"))
                .filter(looper -> looper.getThread().isAlive())
                .findFirst().get();

        // Creating the service must already have scheduled the periodic task that hands the bump
        // file to RoadQualityDataSender.
        PeriodicTask task = GcmNetworkManager.getInstance(context).getTask("BUMPS");
        assertEquals(RoadQualityDataSender.class.getName(), task.getServiceName());
        assertEquals(3600, task.getPeriod());
        assertEquals(1800, task.getFlex());
        assertEquals("acc_data", task.getExtras().getString("DIR_NAME"));
        assertEquals("bumps", task.getExtras().getString("FILE_NAME"));

        // One fix a second, as a GPS receiver gives them.
        gps(locations, computing, 48.1, 50);
        ShadowSystemClock.advanceBy(1000, TimeUnit.MILLISECONDS);
        gps(locations, computing, 48.2, 50);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).build());
        float[] samples = quiet(41, 0.2f);
        // At index 20 the spike has twenty quiet samples on each side, more than the window keeps.
        samples[20] = 5f;
        for (int i = 0; i < samples.length; i++) {
            if (i == 40) {
                // Slowing down saves the completed labelled bumps.
                gps(locations, computing, 48.3, 0);
                // The fix alone writes nothing; the file exists only after the samples that follow
                // are processed.
                assertFalse(file.exists());
            }
            ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f + samples[i]}).build());
            ShadowLooper.idleMainLooper();
            if (i == 20) {
                // By now the spike has produced one label request; the reply reuses its bundle and
                // adds label 1 and a label time 1234 ms after the bump.
                Bundle reply = new Bundle(requests.get(0));
                reply.putInt("BUMP LABEL", 1);
                reply.putLong("LABEL TIMESTAMP", reply.getLong("BUMP TIMESTAMP") + 1234);
                Message message = Message.obtain(null, 1);
                message.setData(reply);
                service.send(message);
                ShadowLooper.idleMainLooper();
            }
        }
        // There is one request only, so the noise around the spike never opened a second dialog.
        assertEquals(1, requests.size());
        long bumpTimestamp = requests.get(0).getLong("BUMP TIMESTAMP");
        assertEquals(1, requests.get(0).getInt("BUMP ID"));
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Five samples before the bump and five after it, within half the 1100 ms window of 50 km/h.
        assertEquals(11, bytes.getShort());
        // The gravity flag 2 combined with the label bit 1, as bumpBytesFollowTheLayout also
        // checks.
        assertEquals(2 | 1, bytes.get());
        // The saved run starts five samples, 500 ms, before the bump, so the stored label offset
        // is 1234 + 500 from that start.
        assertEquals(bumpTimestamp - 500, bytes.getLong());
        assertEquals(1234 + 500, bytes.getInt());
        // 15 header bytes plus 38 per sample, so 15 + 418 = 433.
        assertEquals(15 + 11 * 38, bytes.capacity());

        controller.destroy();
        // Destroying the service leaves the file at the same length.
        assertEquals(15 + 11 * 38, file.length());
    }

    @Test
    public void thresholdHasAFloorAndANearBumpJoinsTheLastOne() {
        // Set through a static call, so each test that needs these coefficients sets them first.
        BumpsDetector.setAlgorithmCoefficients(1.6f, 0.005f, 1.2f, 2, 2, 10, 0.9f, 0.1f);
        List<Object> calls = new ArrayList<>();
        // Records the saved bumps and the dialog ids in one list, so the order of events is
        // checked as well.
        BumpsDetectorInterface detector = new BumpsDetectorInterface() {
            @Override
            public void saveBump(Bump bump) {
                calls.add(bump);
            }

            @Override
            public boolean openDialog(long timestamp, int id) {
                calls.add(id);
                return true;
            }
        };
        BumpsLocator locator = moving(20);
        // Driven directly with feed, without the service or its threads.
        AccAnalyzer analyzer = new AccAnalyzer(locator, detector, new RoadQualityStack(), true);
        float[] samples = quiet(40, 0.001f);
        // exp(20 km/h * 0.005) is 1.105, under the 1.2 floor.
        samples[20] = 1.18f;
        feed(analyzer, samples);
        // Neither a save nor a dialog happened, so the spike counted as noise.
        assertTrue(calls.isEmpty());

        // A bump completed within 900 ms, a sample near its end at 1000, a new bump at 3100.
        feed(analyzer, 1.3f);
        feed(analyzer, quiet(9, 0.001f));
        feed(analyzer, 1.3f);
        // The clock now reads the near sample's time, 1000 ms after the first 1.3 spike.
        long joined = ShadowSystem.currentTimeMillis();
        feed(analyzer, quiet(20, 0.001f));
        feed(analyzer, 1.3f);
        feed(analyzer, quiet(10, 0.001f));
        // Only the first spike asked for a label, with id 1.
        assertEquals(List.of(1), calls);
        // Labels the bump with 1, using the joined sample's time and the time 1000 ms before it.
        analyzer.setBumpLabel(0, 1, joined - 1000, joined);

        locator.onLocationChanged(fix(48.3, 0));
        // A stop followed by one more sample saves the labelled bump, as in the service test.
        feed(analyzer, 0f);
        assertEquals(2, calls.size());
        Bump bump = (Bump) calls.get(1);
        assertEquals(1, bump.getId());
        // The sample at 1000 ms is among the saved bump's entities, so it joined bump 1 rather
        // than starting a new one.
        assertTrue(bump.getEntities().stream().anyMatch(entity -> entity.getTimestamp() == joined));
    }

    @Test
    public void stackWindowFollowsSpeedAndFencesFollowQuartiles() {
        BumpsDetector.setAlgorithmCoefficients(1.6f, 0.005f, 1.2f, 2, 2, 10, 0.9f, 0.1f);
        RoadQualityStack stack = new RoadQualityStack();
        // The window shrinks as speed rises: 1500 ms at 5 km/h, 1100 at 50 and 300 at 200.
        stack.computeCurrentTimeRange(50);
        assertEquals(1100, stack.getCurrentTimeRange());
        stack.computeCurrentTimeRange(200);
        assertEquals(300, stack.getCurrentTimeRange());
        stack.computeCurrentTimeRange(5);
        assertEquals(1500, stack.getCurrentTimeRange());

        float[] vertical = {-1, 1, -1, 1};
        for (int i = 0; i < vertical.length; i++) {
            // Vertical values -1, 1, -1, 1 at 0, 100, 200 and 300 ms, each taken as raw z minus
            // gravity z.
            stack.updateStack(new AccEntity.AccEntityBuilder().rawData(new float[]{0, 0, 1 + vertical[i]})
                    .gravityData(new float[]{0, 0, 1}).timestamp(i * 100).build());
        }
        // The quartiles -1 and 1 span 2, and the expected ±4 lies 1.5 times that span beyond each
        // quartile.
        assertEquals(-4f, stack.getLowerStackFence(), 0.001f);
        assertEquals(4f, stack.getUpperStackFence(), 0.001f);
        assertEquals(0.2f * 0.9f + 0.2f, stack.getAverageAccelerationRange(), 0.001f);

        // The window is still the 1500 ms from the last speed; the entities at 0 to 300 ms are
        // more than 1500 ms older than 1900 and are dropped, leaving only the new one.
        stack.updateStack(new AccEntity.AccEntityBuilder().timestamp(1900).build());
        assertEquals(1, stack.getEntities().size());
    }

    @Test
    public void bumpBytesFollowTheLayout() {
        BumpsLocator locator = moving(36);
        Bump bump = new Bump(false);
        bump.setLabel(1);
        bump.setLabelTimestamp(1300);
        // A z of 40 exceeds what the short field holds once scaled by a thousand, so it is stored
        // as 32767.
        bump.addEntity(new AccEntity.AccEntityBuilder().rawData(new float[]{1.5f, -2f, 40f})
                .gravityData(new float[]{0, 0, 9.8f}).locator(locator).timestamp(1000).threshold(1.25f).build());
        bump.addEntity(new AccEntity.AccEntityBuilder().locator(locator).timestamp(1100).build());
        ByteBuffer bytes = ByteBuffer.wrap(bump.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(15 + 2 * 38, bytes.capacity());
        // No gravity sensor, label 1.
        assertEquals(1, bytes.get(2));
        // The label time 1300 is stored as its 300 ms offset from the first entity at 1000.
        assertEquals(300, bytes.getInt(11));
        bytes.position(15);
        // Each entity record starts with its time offset from the first entity: 0 here, and 100
        // for the entity at 1100.
        assertEquals(0, bytes.get());
        // Latitude and longitude of the locator's last fix, 48.2 and 17.5, scaled by a million.
        assertEquals(48200000, bytes.getInt());
        assertEquals(17500000, bytes.getInt());
        // Accuracy and speed are scaled by ten (4.5 to 45, 36 km/h to 360), and accelerations and
        // the threshold by a thousand.
        short[] fields = new short[10];
        bytes.asShortBuffer().get(fields);
        // GPS accuracy, km/h, raw x, y, z (clamped), gravity x, y, z, average vertical acceleration, threshold
        assertArrayEquals(new short[]{45, 360, 1500, -2000, 32767, 0, 0, 9800, 0, 1250}, fields);
        bytes.position(15 + 38);
        assertEquals(100, bytes.get());

        // An unlabelled bump keeps the gravity flag beside the label bit.
        final Bump unlabelled = new Bump(true);
        unlabelled.addEntity(new AccEntity.AccEntityBuilder().locator(locator).timestamp(1000).build());
        // Clearing the lowest bit leaves the gravity flag 2, whatever the label bit holds.
        assertEquals(2, unlabelled.toByteArray()[2] & ~1);
    }
}
