/*
 * Robolectric tests of the travel sync, run against two local HTTP servers: one serves trip data
 * from a temporary file, and the other serves ISO country codes. setUp fills the file with the
 * first fixture, starts both servers, publishes their URLs as system properties and empties the
 * Realm store before each test, and tearDown reverses this. sync starts a sync and blocks until
 * its callback reports a code. The tests then check the stored trips, the sync timestamp and the
 * travel favorite memos, and useData swaps the served fixture between syncs to test incremental
 * updates and failures.
 */
package com.brilabex.aura.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.map.data.MemoItem.EMemoType;
import com.brilabex.aura.search.model.data.BookmarksListItem;
import com.brilabex.aura.servers.IsoCodesServer;
import com.brilabex.aura.servers.TravelApiServer;
import com.brilabex.aura.travel.api.BrilabexTravelItineraryItem;
import com.brilabex.aura.travel.api.BrilabexTravelTripDetail;
import com.brilabex.aura.utils.RealmUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class BrilabexTravelDownloaderTest {
    /**
     * The file the travel server serves; replacing its contents changes what the next sync
     * receives, which the change test relies on.
     */
    private File mData;
    private TravelApiServer mTravelServer;
    private IsoCodesServer mIsoServer;
    private Realm mRealm;

    @Before
    public void setUp() throws Exception {
        mData = File.createTempFile("travel", ".json");
        useData("travel_first.json");
        mTravelServer = new TravelApiServer(mData);
        // start returns the server's address, which is published under the property name as given.
        System.setProperty("travel.api.url", mTravelServer.start());
        mIsoServer = new IsoCodesServer(IsoCodesServer.readCatalogue());
        System.setProperty("isocodes.api.url", mIsoServer.start());
        mRealm = RealmUtils.getRealm(RuntimeEnvironment.getApplication());
        // The store can keep data between tests, so it is emptied to make every test start from
        // nothing.
        mRealm.executeTransaction(realm -> realm.deleteAll());
    }

    @After
    public void tearDown() {
        mRealm.close();
        mTravelServer.stop();
        mIsoServer.stop();
        mData.delete();
    }

    private void useData(String name) throws Exception {
        // The fixture is resolved relative to this class's package; a missing resource yields
        // null, and Files.copy then throws a NullPointerException.
        try (InputStream input = getClass().getResourceAsStream(name)) {
            Files.copy(input, mData.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private int sync() throws Exception {
        // A one-element array so the lambda can write to it; -1 means no callback yet.
        final int[] result = {-1};
        BrilabexTravelDownloader.performSync(RuntimeEnvironment.getApplication(), code -> result[0] = code);
        // Waits while the code stays negative, up to about 10 s (2000 × 5 ms), running work posted
        // to the main looper on each pass; it returns -1 if no callback arrives in time.
        for (int i = 0; i < 2000 && result[0] < 0; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        return result[0];
    }

    private BrilabexTravelTripDetail trip(String id) {
        // findFirst returns null when no stored trip has this id.
        return mRealm.where(BrilabexTravelTripDetail.class).equalTo("mId", id).findFirst();
    }

    private int travelMemos() {
        int count = 0;
        for (BookmarksListItem item : MemoManager.nativeGetBookmarks("")) {
            // Only bookmarks of the travel favorites type are counted.
            count += item.getMemoType() == EMemoType.memoTravelFavorites ? 1 : 0;
        }
        return count;
    }

    @Test
    public void firstSyncStoresTripsPlacesIsoCodesAndFavorites() throws Exception {
        // The trips screen's query: live, sorted by start date, told when the sync commits.
        RealmResults<BrilabexTravelTripDetail> trips = mRealm.where(BrilabexTravelTripDetail.class).findAllAsync().sort("mStartDate");
        final int[] changes = {0};
        RealmChangeListener<RealmResults<BrilabexTravelTripDetail>> listener = results -> changes[0]++;
        trips.addChangeListener(listener);

        assertEquals(TravelSyncCallback.SYNC_RESULT_OK, sync());
        // The listener is removed before the checks so later Realm changes cannot alter the count.
        trips.removeChangeListener(listener);

        assertTrue(changes[0] > 0);
        // Sorting by start date puts t2 before t1, so the weekend trip starts earlier than the
        // summer trip.
        assertEquals(Arrays.asList("t2", "t1"), Arrays.asList(trips.get(0).getId(), trips.get(1).getId()));
        BrilabexTravelTripDetail summer = trips.get(1);
        assertEquals(BrilabexTravelDownloader.parseBrilabexTravelDate("2019-07-01"), summer.getStartCalendar().getTime());
        BrilabexTravelItineraryItem first = summer.getDays().get(0).getItinerary().get(0);
        assertEquals("Bratislava", first.getPlace().getName());
        assertEquals("car", first.getTransportFromPrevious().getMode());
        assertEquals("SK", first.getPlace().getIso());
        assertEquals("AT", summer.getDays().get(1).getItinerary().get(0).getPlace().getIso());
        // Two places in SK, one in AT: codes upper-cased, each once.
        assertEquals(Collections.singletonList("AT"), summer.getMissingMaps(Collections.singleton("SK")));
        // With no installed maps, every country is missing, in the order its places first appear:
        // SK, then AT.
        assertEquals(Arrays.asList("SK", "AT"), summer.getMissingMaps(Collections.<String>emptySet()));
        // The server's timestamp is stored so the next sync can ask only for later changes.
        assertEquals("2019-05-01T10:00:00Z", mRealm.where(BrilabexTravelSyncInfo.class).findFirst().getServerTimestamp());
        assertEquals(1, travelMemos());
    }

    @Test
    public void laterSyncAppliesChangesSinceTheKeptTimestamp() throws Exception {
        assertEquals(TravelSyncCallback.SYNC_RESULT_OK, sync());
        // The trip detail screen's object for a trip the server then deletes.
        BrilabexTravelTripDetail weekend = mRealm.where(BrilabexTravelTripDetail.class).equalTo("mId", "t2").findFirstAsync();
        final int[] told = {0};
        weekend.addChangeListener(element -> told[0]++);
        // An async query loads on a later looper pass; idling lets it finish before validity is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(weekend.isValid());
        assertEquals("Weekend", weekend.getName());

        useData("travel_changed.json");
        assertEquals(TravelSyncCallback.SYNC_RESULT_OK, sync());

        assertNull(trip("t2"));
        // The deleted trip's live object becomes invalid, and its listener fires more than once:
        // once for the load and again for the change.
        assertFalse(weekend.isValid());
        assertTrue(told[0] > 1);
        BrilabexTravelTripDetail summer = trip("t1");
        assertEquals("Summer 2", summer.getName());
        assertEquals("Salzburg", summer.getDays().get(0).getItinerary().get(0).getPlace().getName());
        assertEquals(Collections.singletonList("AT"), summer.getMissingMaps(Collections.<String>emptySet()));
        assertEquals("2019-05-03T10:00:00Z", mRealm.where(BrilabexTravelSyncInfo.class).findFirst().getServerTimestamp());
        // The travel favorite memo from the first sync is gone after the changed data is applied.
        assertEquals(0, travelMemos());
    }

    @Test
    public void serverDownReportsErrorAndLeavesStore() throws Exception {
        assertEquals(TravelSyncCallback.SYNC_RESULT_OK, sync());
        // The server is stopped before the changed data goes in, so that data can never be
        // fetched.
        mTravelServer.stop();
        useData("travel_changed.json");

        assertEquals(TravelSyncCallback.SYNC_RESULT_CONNECTION_ERROR, sync());

        // After the failed sync, the trips, names, timestamp and memo all stay as the first sync
        // left them.
        assertEquals(2, mRealm.where(BrilabexTravelTripDetail.class).findAll().size());
        assertEquals("Summer", trip("t1").getName());
        assertEquals("2019-05-01T10:00:00Z", mRealm.where(BrilabexTravelSyncInfo.class).findFirst().getServerTimestamp());
        assertEquals(1, travelMemos());
    }

    @Test
    public void parseBrilabexTravelDate() {
        // GregorianCalendar months start at zero, so 6 is July.
        assertEquals(new GregorianCalendar(2019, 6, 31).getTime(), BrilabexTravelDownloader.parseBrilabexTravelDate("2019-07-31"));
        // An impossible date such as 30 February gives null rather than rolling over into March.
        assertNull(BrilabexTravelDownloader.parseBrilabexTravelDate("2019-02-30"));
        assertNull(BrilabexTravelDownloader.parseBrilabexTravelDate(null));
    }
}
