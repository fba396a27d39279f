/*
 * Drives the in-house ad flow against a local HTTP stub: the tests fetch a schedule, download its
 * picture, pick an ad for a position, report a shown ad, and check how schedule times are parsed.
 * Each AdManager call that starts AdService has to be followed by runStartedService, because
 * Robolectric only records started services and does not run them. The work then finishes on its
 * own, so the tests poll for its file or request. The AdManager singleton is shared across tests
 * and is reset after each one.
 */
package com.torbedor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.ad.ScoredPlacement;
import app.util.DeviceUtils;

import com.torbedor.iReader.ad.AdLaunchHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class AdScheduleTest {

    /** A new process starts with no schedule loaded: later launches must not show this test's splash ad. */
    @After
    public void dropLoadedSchedule() {
        // The field is private, so it is set by reflection; an @After method runs even when the
        // test fails.
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
    }

    /**
     * The in-house schedule is fetched from the ad server of the setting, its picture is
     * downloaded, and the splash position then gets the scheduled ad.
     */
    @Test
    public void scheduleIsFetchedAndTheSplashPositionGetsItsAd() throws Exception {
        LocalHost host = LocalHost.start();
        // The one placement is at pos_id 6, with chance 100, a lifecycle spanning decades around
        // the present and a daily window of 00:00 to 23:59. That puts the ad inside its schedule
        // at nearly any time the test runs.
        String ad = "{\"adid\":\"a1\",\"platform\":{\"id\":0,\"showtime\":3000},"
                + "\"resource\":[{\"url\":\"" + host.base() + "/ad/pic\",\"type\":0}],"
                + "\"placement\":[{\"pos_id\":6,\"action\":{\"action_type\":2,\"data\":\"page://x\"},"
                + "\"schedul\":{\"lifecycle\":[{\"sday\":\"2000-01-01 01:00:00\",\"eday\":\"2099-12-31 11:00:00\"}],"
                + "\"daily\":[{\"stime\":\"00:00\",\"etime\":\"23:59\"}],\"daytimes\":0},\"decision\":{\"push_type\":0,\"order\":1,\"chance\":100}}]}";
        // The picture answer is three bytes labelled as JPEG; only the cached file's existence is
        // checked later, not its content.
        host.answer("/api/internal.do", "{\"code\":0,\"body\":{\"route\":0,\"data\":[" + ad + "]}}")
                .answer("/ad/pic", 200, "image/jpeg", new byte[]{1, 2, 3});
        Application app = RuntimeEnvironment.getApplication();
        try {
            AdLaunchHelper.setupAdManager(app);
            AdManager.getInstance().requestSchedule(app);
            // requestSchedule only starts AdService; the schedule is fetched when the service's
            // command runs here.
            runStartedService(app);
            // Polls up to 100 × 100 ms, 10 s in all, for the saved schedule file.
            for (int i = 0; i < 100 && DeviceUtils.getScheduleFile(app) == null; i++) {
                Thread.sleep(100);
            }
            // The first request the stub received is the schedule fetch, and it must name 6 as the
            // supported position.
            assertTrue(host.hits.get(0).text().contains("support_position=6"));
            // loadSchedule reads the saved file into the manager; getAdByPosition below answers
            // from what it loaded.
            assertTrue(AdManager.getInstance().loadSchedule(app));

            AdManager.getInstance().downloadResources(app);
            runStartedService(app);
            // The cache path comes from the picture's URL and type 0, the same pair as the
            // resource in the ad.
            File picture = new File(DeviceUtils.getCachePath(host.base() + "/ad/pic", 0));
            for (int i = 0; i < 100 && !picture.exists(); i++) {
                Thread.sleep(100);
            }
            // The position is asked for as the string "6", which must match the numeric pos_id 6.
            ScoredPlacement chosen = AdManager.getInstance().getAdByPosition("6");
            assertNotNull(chosen);
            assertEquals("a1", chosen.getAd().getAdId());
        } finally {
            host.stop();
        }
    }

    /** A shown ad is reported, signed, to the ad log of the server setting through the ad service. */
    @Test
    public void shownAdIsReported() throws Exception {
        LocalHost host = LocalHost.start().answer("/ad-agent/slog", "{\"code\":0}");
        Application app = RuntimeEnvironment.getApplication();
        try {
            AdLaunchHelper.setupAdManager(app);
            java.util.Map<String, String> params = new java.util.HashMap<>();
            params.put("adid", "a1");
            AdManager.getInstance().reportLog(app, 1, params);
            runStartedService(app);
            for (int i = 0; i < 100 && host.hits.isEmpty(); i++) {
                Thread.sleep(100);
            }
            // The body is URL-decoded before the JSON and the signature fields are searched.
            String body = java.net.URLDecoder.decode(host.hits.get(0).text(), "UTF-8");
            assertTrue(body.contains("\"adid\":\"a1\"") && body.contains("\"action\":\"1\""));
            assertTrue(body.contains("sign_type=RSA&sign="));
        } finally {
            host.stop();
        }
    }

    /** A schedule's time of day at noon is read as noon, as the 24-hour times of the schedule are meant. */
    @Test
    public void scheduleTimeAtNoonIsNoon() {
        Calendar noon = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the expected value is exactly
        // 12:30:00 in the default time zone; a 12-hour reading would give 00:30, 12 hours earlier.
        noon.clear();
        noon.set(2024, Calendar.MAY, 1, 12, 30, 0);
        assertEquals(noon.getTimeInMillis(), DeviceUtils.parseDate("2024-05-01 12:30:00"));
    }

    private static void runStartedService(Application app) {
        // Fails with a NullPointerException if no service was started since the last call.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the recorded intent and calls onStartCommand with flags 0 and
        // startId 1, so the work that intent asks for runs.
        Robolectric.buildService(AdService.class, started).create().startCommand(0, 1);
    }
}
