/*
 * Drives SHAdsManager end to end under Robolectric through RecordingHost, which keeps every event
 * type it receives. A local HttpServer, started once per class, serves documents by path and logs
 * every POST path so tracking calls can be checked. Each test builds a host, which requests its
 * URL in onCreate, then waits for the request thread and drains the main looper. The test then
 * advances fake time with play, which moves ShadowMediaPlayer and the views' timers together.
 */
package com.solvevia.playerads.manager;

import static android.os.Looper.getMainLooper;
import static com.solvevia.playerads.events.AdsEvent.AdsEventType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.vast.player.model.AdItem;
import app.vast.player.model.VastCreative;
import app.vast.player.util.AdConfig;
import app.vast.ui.VastAdView;

import com.solvevia.playerads.customviews.CircularProgressBar;
import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.example.ExampleHostActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job through the example host: VAST and VMAP served from 127.0.0.1, media info given to
 * ShadowMediaPlayer, time advanced with the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class SHAdsManagerTest {

    /**
     * Maps a path to its response body. The server's handler threads read it, hence a concurrent
     * map; entries that one test adds stay for later tests.
     */
    private static final Map<String, String> documents = new ConcurrentHashMap<>();
    /**
     * POST paths in the order they arrive, cleared before each test.
     */
    private static final List<String> posts = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static String address;

    /** The example host, also recording the event types it prints. */
    public static class RecordingHost extends ExampleHostActivity {
        public final List<AdsEvent.AdsEventType> events = new CopyOnWriteArrayList<>();

        @Override
        public void onAdsEventListener(AdsEvent adsEvent) {
            super.onAdsEventListener(adsEvent);
            events.add(adsEvent.getType());
        }
    }

    @BeforeClass
    public static void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into address after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) posts.add(exchange.getRequestURI().getPath());
            // Unknown paths, such as /empty and the tracking URLs, get an empty body.
            byte[] body = documents.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, and it is the length given for
            // empty documents.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        try (InputStream in = SHAdsManagerTest.class.getResourceAsStream("/vast.xml")) {
            // The SERVER placeholder in the classpath resource becomes this server's address, so
            // its media and tracking URLs reach the handler above.
            documents.put("/vast.xml", new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("SERVER", address));
        }
        // Two AdBreaks share the timeOffset start and one sits at 00:02:00, so the schedule gets
        // two keys, and the first key holds two ads.
        documents.put("/vmap.xml", "<vmap:VMAP>" + adBreak("start", "Preroll A") + adBreak("start", "Preroll B")
                + adBreak("00:02:00", "Midroll") + "</vmap:VMAP>");
    }

    private static String adBreak(String id, String title) {
        // The id serves as the Ad id, the timeOffset and the click path; spaces in the title
        // become hyphens in the media name, so Preroll B plays address/Preroll-B.mp4.
        String vast = "<VAST><Ad id=\"" + id + "\"><InLine><AdTitle>" + title + "</AdTitle><Creatives><Creative><Linear>"
                + "<VideoClicks><ClickThrough>https://example.com/" + id + "</ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile width=\"640\" height=\"360\">" + address + "/" + title.replace(' ', '-') + ".mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        // URLEncoder keeps letters and turns spaces into '+', so URL decoding restores the VAST
        // exactly, and a plain replace on tag names still works on the encoded text.
        return "<vmap:AdBreak timeOffset=\"" + id + "\"><vmap:AdSource>" + URLEncoder.encode(vast, StandardCharsets.UTF_8)
                + "</vmap:AdSource></vmap:AdBreak>";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void tenSecondMedia() {
        // Every data source reports 10000 ms of media with no preparation delay, so each ad ends
        // ten seconds after it starts; tests that need other media replace this provider.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // posts is static, so entries from earlier tests are dropped here, and the indexes used in
        // preRollOfTwoAds count from this test only.
        posts.clear();
    }

    private static RecordingHost host(String path) throws InterruptedException {
        // setup takes the activity through onCreate to a resumed state, and onCreate has already
        // started the request for the URL extra.
        RecordingHost host = Robolectric.buildActivity(RecordingHost.class, new Intent().putExtra("url", address + path)).setup().get();
        awaitRequest(host);
        return host;
    }

    private static void request(RecordingHost host, String path) throws InterruptedException {
        host.adsManager.setUrlRequest(address + path);
        host.adsManager.requestAds();
        awaitRequest(host);
    }

    private static void awaitRequest(RecordingHost host) throws InterruptedException {
        // Joining the request thread first ensures its results are posted before idle runs the
        // main looper's tasks; idling first could miss them.
        host.adsManager.vastLayout.requestThread.join();
        shadowOf(getMainLooper()).idle();
    }

    private static void play(int seconds) {
        // idleFor moves the main looper's fake clock, and the tasks due in that span run,
        // including ShadowMediaPlayer's playback events.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<AdsEvent.AdsEventType> withoutProgress(RecordingHost host) {
        List<AdsEvent.AdsEventType> events = new ArrayList<>(host.events);
        // adprogress is removed so that exact sequences compare only the other event types, in
        // order.
        events.removeIf(type -> type == adprogress);
        return events;
    }

    private static AdsEvent.AdsEventType last(RecordingHost host) {
        // Throws IndexOutOfBoundsException when no event has arrived yet.
        return host.events.get(host.events.size() - 1);
    }

    @Test
    public void attachRequestAndMarkers() throws Exception {
        RecordingHost host = host("/vast.xml");
        SHAdsManager ads = host.adsManager;
        assertSame(host.adsContainer, ads.vastLayout.getParent());
        assertFalse(host.events.contains(loadError));
        assertEquals(List.of("start"), ads.getMarkerShowAds());
        assertEquals(2, ads.vastLayout.adsByTime.get("start").size());
        assertTrue(ads.isPlayingAds());
        // After release, the view is expected to drop its video view and hide its ad container.
        ads.releaseAds();
        assertFalse(ads.isPlayingAds());
        assertNull(ads.vastLayout.videoView);
        assertEquals(View.GONE, ads.vastLayout.adContainer.getVisibility());

        request(host, "/vmap.xml");
        // Compared as sets, because this test does not fix the order of the markers.
        assertEquals(Set.of("start", "00:02:00"), new HashSet<>(ads.getMarkerShowAds()));
        List<AdItem> preRolls = ads.vastLayout.adsByTime.get("start");
        assertEquals("Preroll B", preRolls.get(1).getTitle());
        assertEquals(address + "/Preroll-B.mp4", preRolls.get(1).getCreatives().get(0).url);
        assertEquals("https://example.com/00:02:00", ads.vastLayout.adsByTime.get("00:02:00").get(0).getClickThrough().getUrl());

        // /empty returns no body, so the manager is expected to report noAdsToShow, resume the
        // host and clear its markers.
        request(host, "/empty");
        assertEquals(noAdsToShow, last(host));
        assertTrue(host.playing);
        assertTrue(ads.getMarkerShowAds().isEmpty());

        List<AdsEvent.AdsEventType> later = new CopyOnWriteArrayList<>();
        ads.setOnAdsEventListener(adsEvent -> later.add(adsEvent.getType()));
        ads.setUrlRequest("");
        ads.requestAds();
        // This is asserted without awaitRequest, so an empty URL is expected to be reported at
        // once, with no request thread.
        assertEquals(List.of(linkRequestEmpty), later);
        // This address gives no document, and the manager is expected to report noAdsToShow for
        // it.
        ads.setUrlRequest("http://127.0.0.1:1/vast.xml");
        ads.requestAds();
        awaitRequest(host);
        assertEquals(List.of(linkRequestEmpty, noAdsToShow), later);
    }

    @Test
    public void preRollOfTwoAds() throws Exception {
        RecordingHost host = host("/vast.xml");
        VastAdView view = host.adsManager.vastLayout;
        assertTrue(host.adsManager.isPlayingAds());
        assertEquals("First ad", view.adTitleText.getText().toString());
        assertEquals("1 of 2 Ads", view.adsCountText.getText().toString());
        // Eleven seconds pass the first ad's ten, so the counter moves on to the second ad.
        play(11);
        assertEquals("2 of 2 Ads", view.adsCountText.getText().toString());
        play(12);
        // This is the sequence for one ad without adprogress. The first ad is expected to end with
        // complete, and the last ad with contentresumerequested and alladscompleted instead.
        List<AdsEvent.AdsEventType> oneAd = List.of(adbuffering, loaded, contentpauserequested, unmute, loaded,
                start, firstQuartile, midpoint, thirdQuartile);
        List<AdsEvent.AdsEventType> expected = new ArrayList<>(oneAd);
        expected.add(complete);
        expected.addAll(oneAd);
        expected.addAll(List.of(contentresumerequested, alladscompleted));
        assertEquals(expected, withoutProgress(host));
        List<String> quartiles = List.of("/track/start", "/track/firstQuartile", "/track/midpoint", "/track/thirdQuartile");
        // The first ad's start and quartile tracking URLs are expected to be the first four POSTs,
        // in this order.
        assertEquals(quartiles, posts.subList(0, 4));
        assertEquals(0, host.position);
        assertTrue(host.playing);
        assertFalse(host.adsManager.isPlayingAds());
    }

    @Test
    public void midRollCountsDownThenPlays() throws Exception {
        RecordingHost host = host("/empty");
        // 115000 ms is 1:55, five seconds before the 00:02:00 break.
        host.position = 115000;
        String vast = documents.get("/vast.xml");
        // Keeps everything before the last <Ad> of vast.xml and closes the VAST element, leaving
        // one Ad, which the test expects to be scheduled at 00:02:00.
        documents.put("/one-ad.xml", vast.substring(0, vast.lastIndexOf("<Ad>")) + "</VAST>");
        request(host, "/one-ad.xml");
        VastAdView view = host.adsManager.vastLayout;
        assertEquals(List.of("00:02:00"), host.adsManager.getMarkerShowAds());
        assertEquals(adbreakready, last(host));
        // progress is private and has only a setter, so reflection reads the number that the ring
        // shows.
        Field progress = CircularProgressBar.class.getDeclaredField("progress");
        progress.setAccessible(true);
        List<Integer> shown = new ArrayList<>();
        // Six one-second steps, over which the ring is expected to show 5 down to 0 while the
        // countdown layout stays visible.
        for (int tick = 0; tick < 6; tick++) {
            assertEquals(View.VISIBLE, view.layoutProgressBefore.getVisibility());
            shown.add(progress.getInt(view.progressTimeBefore));
            play(1);
        }
        assertEquals(List.of(5, 4, 3, 2, 1, 0), shown);
        assertEquals(View.GONE, view.layoutProgressBefore.getVisibility());
        assertTrue(host.adsManager.isPlayingAds());
        assertTrue(view.videoView.isPlaying());
        play(11);
        assertEquals(113000, host.position);
        assertEquals(List.of(contentresumerequested, alladscompleted), host.events.subList(host.events.size() - 2, host.events.size()));
        assertTrue(host.playing);
    }

    @Test
    public void controls() throws Exception {
        RecordingHost host = host("/vast.xml");
        SHAdsManager ads = host.adsManager;
        VastAdView view = ads.vastLayout;
        // The skip offset is five seconds, from vast.xml's 00:00:05, so after two seconds 3 remain
        // and skip stays disabled.
        play(2);
        assertFalse(view.skipText.isEnabled());
        assertEquals("Skip after 3", view.skipText.getText().toString());

        ads.pauseAds();
        assertEquals(pause, last(host));
        assertFalse(view.videoView.isPlaying());
        ads.resumeAds();
        assertEquals(resume, last(host));
        assertTrue(view.videoView.isPlaying());

        // muteAds(true) is expected to set the video volume to 0, and tapping the mute icon brings
        // it back to 1 with an unmute event.
        ads.muteAds(true);
        assertEquals(mute, last(host));
        assertEquals(0f, view.videoView.getVolume(), 0f);
        view.muteImage.performClick();
        assertEquals(unmute, last(host));
        assertEquals(1f, view.videoView.getVolume(), 0f);

        view.learnMoreText.performClick();
        assertEquals(clicked, last(host));
        // Robolectric records started activities instead of launching them; the click is expected
        // to open the ad's ClickThrough in a VIEW intent.
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/first?ad=1", browser.getDataString());

        // Six seconds in, past the five-second offset, skip is expected to be enabled.
        play(4);
        assertTrue(view.skipText.isEnabled());
        assertEquals("Skip ad", view.skipText.getText().toString());
        view.skipText.performClick();
        assertTrue(host.events.contains(skipped));
        play(1);
        assertEquals("Second ad", view.adTitleText.getText().toString());
        ads.skipAds();
        play(1);
        assertEquals(List.of(skipped, contentresumerequested, alladscompleted),
                host.events.subList(host.events.size() - 3, host.events.size()));

        request(host, "/vast.xml");
        // With hideMultiAds set, one skip on the first of two ads is expected to end the whole
        // break.
        view.hideMultiAds = true;
        ads.skipAds();
        play(1);
        assertEquals(List.of(skipped, contentresumerequested, alladscompleted),
                host.events.subList(host.events.size() - 3, host.events.size()));
    }

    @Test
    public void playErrorSkipsTheAd() throws Exception {
        // Only first.mp4 fails, with error what=1, extra=0 three seconds into playback; every
        // other source keeps the ten-second media.
        DataSource first = DataSource.toDataSource(address + "/first.mp4");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            if (dataSource.equals(first)) info.scheduleErrorAtOffset(3000, 1, 0);
            return info;
        });
        RecordingHost host = host("/vast.xml");
        play(5);
        // indexOfSubList looks for the three events next to each other in this order anywhere in
        // the list, and returns -1 if they are absent.
        assertTrue(Collections.indexOfSubList(host.events, List.of(skipped, complete, playError)) >= 0);
        assertEquals("Second ad", host.adsManager.vastLayout.adTitleText.getText().toString());

        // Renaming MediaFile to MediaNone leaves Preroll A with no creatives, since
        // AdItem.getCreatives looks only for MediaFile; the test expects the manager to go on to
        // Preroll B.
        documents.put("/no-media.xml", "<vmap:VMAP>" + adBreak("start", "Preroll A").replace("MediaFile", "MediaNone")
                + adBreak("start", "Preroll B") + "</vmap:VMAP>");
        request(host, "/no-media.xml");
        play(1);
        assertEquals("Preroll B", host.adsManager.vastLayout.adTitleText.getText().toString());
        assertTrue(host.adsManager.vastLayout.videoView.isPlaying());
    }

    @Test
    public void skipOffsetAndCreativeRules() throws Exception {
        // vast.xml's skip offset 00:00:05 becomes 00:01:05, which the manager is expected to store
        // in AdConfig as 65 seconds.
        documents.put("/skip65.xml", documents.get("/vast.xml").replace("00:00:05", "00:01:05"));
        documents.put("/percent.xml", documents.get("/vast.xml").replace("00:00:05", "25%"));
        RecordingHost host = host("/skip65.xml");
        assertEquals(65, AdConfig.defaultSkipOffset);
        request(host, "/percent.xml");
        assertEquals(6, AdConfig.defaultSkipOffset);

        VastCreative small = creative(640, 360), medium = creative(1280, 720), large = creative(1920, 1080);
        VastAdView view = host.adsManager.vastLayout;
        // Creatives are passed out of size order. For a 1080x607 area the 1280x720 file is
        // expected, and for 2560x1440 the 1920x1080 one.
        assertSame(medium, view.selectCreative(1080, 607, new ArrayList<>(List.of(large, small, medium))));
        assertSame(large, view.selectCreative(2560, 1440, new ArrayList<>(List.of(large, small, medium))));
    }

    private static VastCreative creative(int width, int height) {
        VastCreative creative = new VastCreative();
        creative.width = width;
        creative.height = height;
        return creative;
    }
}
