/*
 * Robolectric tests of the interstitial path against a real AudioService. ConsentHelper.loadAd is
 * called twice, first to load and then to show, and the service intents the helper starts are
 * delivered by hand. The tests check that showing pauses a playing service and records its item,
 * and that dismissing resumes that same item. They also check that with a stopped service the
 * pause stays pending and nothing is resumed. tearDown resets ConsentHelper's static state and
 * destroys the service, so neither carries over into the next test.
 */
package com.belletix.djalanwalkeroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Activity activity;
    private LinearLayout adLayout;

    @Before
    public void setUp() {
        // Every media source reports 60 s, so the shadow player can prepare and playback actually
        // starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adLayout = new LinearLayout(activity);
    }

    @After
    public void tearDown() {
        ConsentHelper.reset();
        controller.destroy();
    }

    /** Delivers the next intent started for AudioService to it; returns the intent, or null when none. */
    private Intent deliverStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            // Fails if the helper started anything other than AudioService.
            assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
            // Delivers the intent by hand, as Robolectric only records started services.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // Runs the work the service and the helper posted, such as state changes and callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** The screen's two loadAd calls (onCreate, onDelayedAdLoad): the first loads, the second shows. */
    private AdMobInterstitial loadAndShow() {
        ConsentHelper.loadAd(activity, adLayout);
        AdMobInterstitial helper = (AdMobInterstitial) ConsentHelper.interstitial;
        // The first call only loads the ad.
        assertTrue(helper.isLoaded());
        // Drops earlier starts so the next delivered intent is the one the show step starts.
        shadowOf(app).clearStartedServices();
        ConsentHelper.loadAd(activity, adLayout);
        // The second call shows the loaded ad, which leaves it no longer loaded.
        assertFalse(helper.isLoaded());
        // The NONE banner helper puts nothing into the ad layout.
        assertEquals(0, adLayout.getChildCount());
        return helper;
    }

    @Test
    public void interstitialPausesPlayingServiceAndResumesTheSameItemOnClose() {
        service.setPlaylist(AudioServiceTest.appPlaylist(app));
        // Starts the second playlist track, so the resumed item can be checked against a non-first
        // track.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra("com.belletix.djalanwalkeroffline.extra.TRACK_INDEX", 1)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        AudioItem playing = service.getCurrentItem();

        AdMobInterstitial helper = loadAndShow();
        InterstitialAd ad = helper.interstitialAd;
        assertEquals("com.belletix.djalanwalkeroffline.audio.action.PAUSE_IF_PLAYING", deliverStartedService().getAction());
        assertTrue(service.isPaused());
        assertTrue(helper.audioServiceExists);
        // A playing service settles the pause at once, unlike the stopped case below, where it
        // stays pending.
        assertFalse(helper.pausePending);
        assertTrue(helper.pausedAudioItem.isSameTrack(playing));

        // Dismissing fires the ad's close callback, which sends the resume.
        ad.dismiss();
        Intent resume = deliverStartedService();
        assertEquals("com.belletix.djalanwalkeroffline.audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertTrue(playing.isSameTrack(resume.getParcelableExtra("com.belletix.djalanwalkeroffline.extra.AUDIO_ITEM")));
        assertTrue(service.isPlaying());
        // The service keeps the very same item object, so it resumed rather than restarted the
        // track.
        assertSame(playing, service.getCurrentItem());
        assertNull(helper.pausedAudioItem);
        assertNull(helper.adContext);
        // The owner was told the ad closed: the next loadAd loads a fresh one.
        assertNull(ConsentHelper.interstitial);
    }

    @Test
    public void interstitialShowsWithStoppedServiceAndResumesNothing() {
        assertTrue(service.isStopped());
        AdMobInterstitial helper = loadAndShow();
        InterstitialAd ad = helper.interstitialAd;
        assertEquals("com.belletix.djalanwalkeroffline.audio.action.PAUSE_IF_PLAYING", deliverStartedService().getAction());
        assertTrue(helper.pausePending);
        assertNull(helper.pausedAudioItem);

        ad.dismiss();
        // No resume is started on close, because nothing was paused.
        assertNull(deliverStartedService());
        assertFalse(helper.pausePending);
        assertTrue(service.isStopped());
        assertNull(ConsentHelper.interstitial);
    }
}
