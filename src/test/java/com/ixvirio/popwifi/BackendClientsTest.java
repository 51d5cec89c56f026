/*
 * Calls BienvenuAPI and WallAPI against a local PopwifiBackend that is started before each test
 * and stopped after it; the backend's address reaches the clients through a system property.
 * Answer holds the single callback result as a tagged string. It waits by draining the main looper
 * and sleeping until a result appears, then checks that exactly one callback fired. One test takes
 * a venue from not found through creation and a geocode update to found, and the other shows that
 * an unreachable backend reports "blackhole".
 */
package com.ixvirio.popwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.ixvirio.popwifi.backend.PopwifiBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BienvenuAPI and WallAPI against the backend replacement, called as PopwifiMain calls them. */
@RunWith(RobolectricTestRunner.class)
public class BackendClientsTest {
    private PopwifiBackend backend;

    /** The one answer a call gets: "string:...", "json:..." or "error:...". */
    static class Answer {
        /**
         * The answer and its count are guarded by this object's monitor, because callbacks may
         * arrive on another thread.
         */
        private String answer;
        private int count;

        synchronized void set(String a) {
            answer = a;
            count++;
        }

        String await() throws InterruptedException {
            // Polls up to 1000 times with 10 ms sleeps, about ten seconds. A timeout does not fail
            // here; it fails below when the count is 0.
            for (int i = 0; i < 1000 && answerSoFar() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // A further 50 ms and drain give a late second callback the chance to arrive, so the
            // count check catches duplicates.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (this) {
                assertEquals("answers", 1, count);
                return answer;
            }
        }

        /**
         * Synchronised so the polling loop sees a value set by another thread.
         */
        private synchronized String answerSoFar() {
            return answer;
        }

        BienvenuAPIHandler bienvenu() {
            return new BienvenuAPIHandler() {
                @Override
                public void onStringResponse(String result) {
                    set("string:" + result);
                }

                @Override
                public void onError(String message, JSONObject error) {
                    set("error:" + message);
                }
            };
        }

        WallAPIHandler wall() {
            return new WallAPIHandler() {
                @Override
                public void onJsonResponse(JSONObject result) {
                    set("json:" + result);
                }

                @Override
                public void onStringResponse(String result) {
                    set("string:" + result);
                }

                @Override
                public void onError(String message, JSONObject error) {
                    set("error:" + message);
                }
            };
        }
    }

    static PopwifiBackend startBackend() throws Exception {
        PopwifiBackend backend = new PopwifiBackend();
        // start is given 0, and the value it returns becomes the port in the URL that the clients
        // read from BienvenuAPI.API_URL_PROPERTY.
        System.setProperty(BienvenuAPI.API_URL_PROPERTY, "http://localhost:" + backend.start(0));
        return backend;
    }

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * A bare network-provider fix carrying only the coordinates.
     */
    private static Location at(double lat, double lon) {
        Location l = new Location("network");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void venueNotFoundThenCreatedThenFoundAndGeocoded() throws Exception {
        Answer missing = new Answer();
        new BienvenuAPI().findWallBySsidBssid("636166e9", "001122334455", missing.bienvenu());
        String notFound = missing.await();
        // An unknown venue must give an ordinary error; "blackhole" is kept for a backend that
        // cannot be reached.
        assertTrue(notFound, notFound.startsWith("error:") && !notFound.equals("error:blackhole"));

        Answer created = new Answer();
        new BienvenuAPI().createVenue("636166e9", "001122334455", at(48.85, 2.35), true, created.bienvenu());
        // createVenue answers with the new venue's id as plain text.
        String venueId = created.await().substring("string:".length());

        Answer geocoded = new Answer();
        // Moves the venue to 48.86, 2.36; the lookup below must return these updated coordinates.
        new BienvenuAPI().updateVenueGeocode(venueId, at(48.86, 2.36), geocoded.bienvenu());
        assertTrue(geocoded.await().startsWith("string:"));

        Answer found = new Answer();
        new BienvenuAPI().findWallBySsidBssid("636166e9", "001122334455", found.bienvenu());
        JSONObject venue = new JSONObject(found.await().substring("string:".length()));
        assertEquals(venueId, venue.getString("id"));
        // The latitude must equal the updated value within 1e-9, not the created 48.85.
        assertEquals(48.86, venue.getDouble("latitude"), 1e-9);
    }

    @Test
    public void unreachableBackendIsBlackhole() throws Exception {
        // The backend is stopped first, so the call cannot connect.
        backend.stop();
        Answer venue = new Answer();
        new WallAPI().getVenue("1", venue.wall());
        assertEquals("error:blackhole", venue.await());
        // Restarts the backend so tearDown has a running one to stop.
        backend = startBackend();
    }
}
