package com.drasafen.redpocketwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.SystemClock;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The extra in which Play Services hands over an activity recognition result. */
    private static final String RESULT_EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private AppContext2 app() {
        return (AppContext2) RuntimeEnvironment.getApplication();
    }

    @Test
    public void serverClockKeepsTheServerOffsetAndFollowsClockChanges() {
        long server = System.currentTimeMillis() + 3_600_000L;
        ServerClock.setServerTime(server);
        assertTrue(Math.abs(ServerClock.now() - server) < 1000);
        assertTrue(Math.abs(app().getSettings().getLong("ServerTime", 0L) - 3_600_000L) < 1000);

        // The device clock is set a minute ahead: the offset drops by as much, so the server
        // time stays.
        ServerClock.captureBaseline();
        long serverNow = ServerClock.now();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60_000L);
        assertTrue(Math.abs(ServerClock.now() - serverNow) < 1000);

        ServerClock.setServerTime(0L);
        assertEquals(0L, (long) app().getSettings().getLong("ServerTime", -1L));
    }

    @Test
    public void resourceStringsFindTheAppsResourcesOrFallBack() {
        ResourceStrings strings = app().getStrings();
        assertEquals("RedPocket Wi-Fi", strings.getString("app_name"));
        assertEquals("", strings.getString("no_such_string"));
        assertEquals("Circular redirect.", strings.getStringOrDefault("circular_redirect", "x"));
        assertEquals("fallback", strings.getStringOrDefault("no_such_string", "fallback"));
        assertEquals("fallback", strings.getStringOverride("no_such_string", "fallback"));
        assertNotEquals(0, (int) strings.getDrawableId("ic_launcher"));
        assertEquals(0, (int) strings.getDrawableId("no_such_drawable"));
        assertEquals("com.drasafen.redpocketwifi", app().getSettings().getString("PackageName", ""));

        int raw = app().getResources().getIdentifier("loaderror", "raw", "android");
        assertTrue(strings.readRawText(raw).contains("\r"));
        assertEquals("Unable to load text.", strings.readRawText(0));
    }

    @Test
    public void pngIconGivesAnIconOfItsData() {
        Icon icon = new PngIcon().createIcon();
        assertNotNull(icon);
        assertEquals(Icon.TYPE_DATA, icon.getType());
        assertEquals(0x89, icon.getDataBytes()[0] & 0xff);
    }

    @Test
    public void vpnConsentGrantedStartsTheTunnelAndDeniedStartsNothing() {
        Activity granted = Robolectric.buildActivity(VpnActivity.class).create().get();
        Intent consent = shadowOf(granted).getNextStartedActivityForResult().intent;
        shadowOf(granted).receiveResult(consent, Activity.RESULT_OK, null);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(TunnelService.class.getName(), started.getComponent().getClassName());
        assertTrue(granted.isFinishing());

        Activity denied = Robolectric.buildActivity(VpnActivity.class).create().get();
        consent = shadowOf(denied).getNextStartedActivityForResult().intent;
        shadowOf(denied).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(denied.isFinishing());
    }

    @Test
    public void activityRecognitionHandsTypeAndConfidenceToTheAppState() {
        ServiceController<BxActivityService> controller = Robolectric.buildService(BxActivityService.class).create();
        ActivityRecognitionResult cycling = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.ON_BICYCLE, 80), 1000L, 1000L);
        Intent other = new Intent("other.action").putExtra(RESULT_EXTRA, cycling);
        controller.get().onHandleIntent(other);
        assertEquals(-1, (int) app().getAppState().getActivityType());

        Intent update = new Intent("recognition.updated.action").putExtra(RESULT_EXTRA, cycling);
        controller.get().onHandleIntent(update);
        assertEquals(DetectedActivity.ON_BICYCLE, (int) app().getAppState().getActivityType());
        assertEquals(80, (int) app().getAppState().getActivityConfidence());
    }
}
