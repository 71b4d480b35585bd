/*
 * Robolectric tests that act as the car, the React Native side and the radio's server around
 * MyMediaBrowserService and AutoModule. setUp clears the static fields that both classes keep
 * across service instances, starts a RadioServer with three channels in two genres, points
 * serverUrl at it and creates the service. A test acts as the car through service.callback, as the
 * JS side through module(), or as the radio through server. It reads results from the service's
 * static player, session and metadata and from the events recorded on react. Only tests that call
 * module() set react, so only they can use lastEvent().
 */
package com.elrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.test.core.app.ApplicationProvider;

import com.android.volley.RequestQueue;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class MyMediaBrowserServiceTest {
    /**
     * The test's own server; each test starts a new one.
     */
    private RadioServer server;
    /**
     * The server's base address, also written to serverUrl; the expected stream and cover
     * addresses are built from it, e.g. url + "/stream/12".
     */
    private String url;
    /**
     * A test may destroy the service and build it again, so tearDown destroys whichever controller
     * is held last.
     */
    private ServiceController<MyMediaBrowserService> controller;
    private MyMediaBrowserService service;
    /**
     * Set only by module(); it stays null in tests that never call it, where lastEvent() would
     * fail.
     */
    private ReactApplicationContext react;

    @Before
    public void setUp() throws Exception {
        // A new process: the service's and the module's static state as the class loader leaves it.
        setStatic(AutoModule.class, "reactContext", null);
        // currentIndex is private, so it is reset by reflection; 0 is what a fresh class load
        // leaves in an int field.
        setStatic(MyMediaBrowserService.class, "currentIndex", 0);
        MyMediaBrowserService.isTrackPlayerActive = false;
        MyMediaBrowserService.isPlaying = false;
        MyMediaBrowserService.playError = null;
        // The Volley request queue is cleared too;
        // pollPublishesCurrentChannelsNewTitleUntilServiceIsDestroyed checks that, once set, it
        // stays the same object.
        MyMediaBrowserService.queue = null;

        // Channel ids above 127, and a genre naming channel 999, which "streams" lacks.
        server = new RadioServer();
        server.addChannel(200, "Pop One", "Morning", "Song A", "Artist A", "/a.jpg");
        server.addChannel(12, "Pop Two", "Noon", "Song B", "Artist B", "/b.jpg");
        server.addChannel(300, "Pop Three", "Night", "Song C", "Artist C", "/c.jpg");
        // Pop names 200, 12, 999 and 300, and 999 is absent from the server, so the car sees three
        // channels: media ids "0", "1" and "2" play 200, 12 and 300, as the tests below expect.
        server.addGenre("Pop", 200, 12, 999, 300);
        // A one-channel genre, which skipWrapsAtBothEnds lists as the shorter genre.
        server.addGenre("Rock", 300);
        // start() takes a free port, so url differs from test to test.
        url = server.start();
        // Set before create(), so the service has the test server's address from its first step.
        MyMediaBrowserService.serverUrl = url;
        controller = Robolectric.buildService(MyMediaBrowserService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying the service ends its polling, as the poll test checks.
        controller.destroy();
        server.stop();
    }

    @Test
    public void packageRegistersAutoModuleAndServiceGivesRoot() {
        ReactApplicationContext context = new ReactApplicationContext(ApplicationProvider.getApplicationContext());
        List<NativeModule> modules = new AutoPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        assertEquals("Auto", modules.get(0).getName());
        assertTrue(new AutoPackage().createViewManagers(context).isEmpty());
        // The arguments are a car host's package name, uid 1 and no root hints.
        assertEquals("RootID", service.onGetRoot("com.google.android.projection.gearhead", 1, null).getRootId());
    }

    @Test
    public void carListsGenresWithNoModuleAndFirstChannelIsPreparedPaused() throws Exception {
        // The car connects while serverUrl still names the live server.
        MediaBrowserCompat browser = CarHost.connect(service);
        // A failed fetch answers an error; the next listing fetches again.
        RadioServer down = new RadioServer();
        // A server that is started and stopped at once leaves an address where nothing answers, so
        // the root listing's fetch fails.
        MyMediaBrowserService.serverUrl = down.start();
        down.stop();
        boolean[] failed = {false};
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onError(String parentId) {
                failed[0] = true;
            }
        });
        CarHost.waitFor(() -> failed[0]);
        // Drops the error callback before the root is subscribed again.
        browser.unsubscribe(browser.getRoot());
        // With the live address back, the next listing has to fetch again instead of keeping the
        // failure.
        MyMediaBrowserService.serverUrl = url;
        List<MediaBrowserCompat.MediaItem> genres = CarHost.load(browser, browser.getRoot());
        assertEquals(2, genres.size());
        assertEquals("Pop", genres.get(0).getDescription().getTitle().toString());
        // Genre media ids are positions in the server's genre list, so Rock, added second, has id
        // "1".
        assertEquals("1", genres.get(1).getMediaId());
        assertTrue(genres.get(1).isBrowsable());
        // Listing the root alone, with no module and no play request, has already prepared Pop's
        // first channel, 200, without starting it.
        assertEquals(url + "/stream/200", playingUrl());
        assertFalse(MyMediaBrowserService.exoPlayer.getPlayWhenReady());
        assertEquals("Song A", title());
    }

    @Test
    public void carListsAndPlaysChannelsWithHighIdsPastOneMissingFromStreams() {
        // "0" is Pop, the first genre.
        List<MediaBrowserCompat.MediaItem> channels = loadGenre("0");
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem channel : channels) {
            assertTrue(channel.isPlayable());
            titles.add(channel.getDescription().getTitle().toString());
        }
        // 999 is left out, and the genre's order is kept.
        assertEquals("[Pop One, Pop Two, Pop Three]", titles.toString());
        // A channel's description is its segment name: Night for channel 300.
        assertEquals("Night", channels.get(2).getDescription().getDescription().toString());
        assertEquals(url + "/stream/300", channels.get(2).getDescription().getMediaUri().toString());

        // The third listed item plays channel 300, even though Pop names 999 before it.
        service.callback.onPlayFromMediaId(channels.get(2).getMediaId(), null);
        assertEquals(url + "/stream/300", playingUrl());
        assertEquals("Song C", title());
    }

    @Test
    public void carPlaysChannel() {
        // Needed so that lastEvent() below has a context.
        module();
        loadGenre("0");
        service.callback.onPlayFromMediaId("1", null);
        assertEquals("Song B", title());
        assertEquals("Artist B", metadata(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals(url + "/b.jpg", metadata(MediaMetadataCompat.METADATA_KEY_ART_URI));
        // src is the stream, and img is the cover path joined to the server address: /b.jpg
        // becomes url + "/b.jpg".
        assertEquals("update-track-info {src=" + url + "/stream/12, title=Song B, artist=Artist B, img=" + url
                + "/b.jpg}", lastEvent());
        assertEquals(url + "/stream/12", playingUrl());
        // isPlaying only turns true once the player's thread has moved on, so the test waits
        // instead of asserting at once.
        CarHost.waitFor(() -> MyMediaBrowserService.exoPlayer.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
    }

    @Test
    public void playPreparesAgainOnlyAfterPlayerErrorOrJsStop() {
        AutoModule auto = module();
        loadGenre("0");
        service.callback.onPlayFromMediaId("1", null);
        service.callback.onPause();
        CarHost.waitFor(() -> sessionState() == PlaybackStateCompat.STATE_PAUSED);
        // Counting events tells a fresh prepare, which emits one event, apart from a bare resume,
        // which emits none.
        int events = react.emittedEvents.size();
        service.callback.onPlay();
        assertTrue(MyMediaBrowserService.exoPlayer.getPlayWhenReady());
        assertEquals("play only resumes", events, react.emittedEvents.size());

        // After a JS stop, the next car play prepares the same channel, stream 12, again.
        auto.stop();
        events = react.emittedEvents.size();
        service.callback.onPlay();
        assertEquals("play after JS stop prepares again", events + 1, react.emittedEvents.size());
        assertEquals(url + "/stream/12", playingUrl());

        // With the server gone, the next prepare fails: the service records playError and the
        // player goes idle.
        server.stop();
        service.callback.onPlayFromMediaId("0", null);
        CarHost.waitFor(() -> MyMediaBrowserService.playError != null);
        assertEquals(Player.STATE_IDLE, MyMediaBrowserService.exoPlayer.getPlaybackState());
        CarHost.waitFor(() -> sessionState() == PlaybackStateCompat.STATE_PAUSED);
        // Once an error is recorded, play prepares again and the player buffers channel 200, the
        // one that "0" chose before the error.
        service.callback.onPlay();
        assertEquals("play after an error prepares again", Player.STATE_BUFFERING,
                MyMediaBrowserService.exoPlayer.getPlaybackState());
        assertEquals(url + "/stream/200", playingUrl());
    }

    @Test
    public void skipWrapsAtBothEnds() {
        loadGenre("0");
        // Starts at the last of the three listed channels, 300.
        service.callback.onPlayFromMediaId("2", null);
        // Next from the last position wraps to the first, 200. Previous from the first wraps to
        // 300, then moves to 12.
        service.callback.onSkipToNext();
        assertEquals(url + "/stream/200", playingUrl());
        service.callback.onSkipToPrevious();
        assertEquals(url + "/stream/300", playingUrl());
        service.callback.onSkipToPrevious();
        assertEquals(url + "/stream/12", playingUrl());
        assertEquals("Song B", title());
        assertTrue(MyMediaBrowserService.exoPlayer.getPlayWhenReady());

        // Listing a shorter genre leaves skipping in the playing genre, until the car plays from it.
        loadGenre("1");
        // Rock was only listed, so previous from 12 still walks Pop and reaches 200.
        service.callback.onSkipToPrevious();
        assertEquals(url + "/stream/200", playingUrl());
        // Playing from Rock switches lists: its only item, "0", is channel 300.
        service.callback.onPlayFromMediaId("0", null);
        assertEquals(url + "/stream/300", playingUrl());
    }

    @Test
    public void carStopTellsJsAndPauses() {
        module();
        loadGenre("0");
        service.callback.onPlayFromMediaId("0", null);
        // A car stop goes to JS as car-remote-stop and leaves ExoPlayer no longer set to play.
        service.callback.onStop();
        assertEquals("car-remote-stop {eventProperty=someValue}", lastEvent());
        assertFalse(MyMediaBrowserService.exoPlayer.getPlayWhenReady());
        CarHost.waitFor(() -> sessionState() == PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void pollPublishesCurrentChannelsNewTitleUntilServiceIsDestroyed() throws Exception {
        module();
        loadGenre("0");
        service.callback.onPlayFromMediaId("1", null);
        RequestQueue queue = MyMediaBrowserService.queue;
        // Channel 12, now playing, reports a new track; only the service's poll can bring it into
        // the session.
        server.setTrack(12, "Song B2", "Artist B2", "/b2.jpg");
        CarHost.waitFor(() -> "Song B2".equals(title()));
        assertEquals("Artist B2", metadata(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals(url + "/b2.jpg", metadata(MediaMetadataCompat.METADATA_KEY_ART_URI));
        assertEquals("update-track-info {src=" + url + "/stream/12, title=Song B2, artist=Artist B2, img=" + url
                + "/b2.jpg}", lastEvent());
        assertSame("every poll uses the one request queue", queue, MyMediaBrowserService.queue);

        // A destroyed service polls no more; created again, it polls its first channel.
        controller.destroy();
        // A change made after destroy must not reach the session, so the title stays Song B2.
        server.setTrack(12, "Song B3", "Artist B3", "/b3.jpg");
        waitForPolls();
        assertEquals("Song B2", title());
        // The new service is bound and listed anew, so it prepares Pop's first channel; its polls
        // then show channel 200's Song A, not channel 12's Song B3.
        controller = Robolectric.buildService(MyMediaBrowserService.class).create();
        service = controller.get();
        loadGenre("0");
        waitForPolls();
        assertEquals("Song A", title());
    }

    @Test
    public void pollKeepsSessionWhenTitleIsSameOrPlaylistLacksChannel() throws Exception {
        loadGenre("0");
        service.callback.onPlayFromMediaId("1", null);
        // The checks below compare by identity, so even equal but rebuilt metadata would fail
        // them.
        MediaMetadataCompat shown = MyMediaBrowserService.mediaMetadataCompat;
        // The same title with a new artist and cover must leave the shown metadata untouched.
        server.setTrack(12, "Song B", "Artist B2", "/b2.jpg");
        waitForPolls();
        assertTrue(shown == MyMediaBrowserService.mediaMetadataCompat);
        // Without channel 12, the playlist has no channel-12 entry, and the shown metadata must
        // stay as well.
        server.removeChannel(12);
        waitForPolls();
        assertTrue(shown == MyMediaBrowserService.mediaMetadataCompat);
    }

    @Test
    public void jsTrackInfoReplacesSessionMetadata() {
        AutoModule auto = module();
        loadGenre("0");
        // JS starts playing first, as the phone's player would.
        auto.play();
        // The map's artwork key becomes the session's art URI.
        auto.updateTrackInfo(phoneTrack());
        assertEquals("Phone Song", title());
        assertEquals("Phone Artist", metadata(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals("https://cdn.example/phone.jpg", metadata(MediaMetadataCompat.METADATA_KEY_ART_URI));
    }

    @Test
    public void whileJsLeadsCarButtonsGoToJsUntilCarChoosesChannel() {
        AutoModule auto = module();
        loadGenre("0");
        service.callback.onPlayFromMediaId("0", null);
        // After the car chose channel 0, JS playing takes the session over.
        auto.play();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        // While JS leads, a car pause only reaches JS: the session shows paused, but ExoPlayer
        // stays set to play.
        service.callback.onPause();
        assertEquals("car-remote-pause {eventProperty=someValue}", lastEvent());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        assertTrue(MyMediaBrowserService.exoPlayer.getPlayWhenReady());
        service.callback.onPlay();
        assertEquals("car-remote-play {eventProperty=someValue}", lastEvent());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        auto.pause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());

        // The car choosing a channel ends the JS lead, so pause now stops ExoPlayer and sends no
        // car-remote event.
        service.callback.onPlayFromMediaId("1", null);
        service.callback.onPause();
        assertFalse(MyMediaBrowserService.exoPlayer.getPlayWhenReady());
        assertTrue(lastEvent().startsWith("update-track-info"));
    }

    @Test
    public void autoCallsAreDroppedWithoutMediaSession() {
        AutoModule auto = module();
        MediaSessionCompat session = MyMediaBrowserService.mediaSession;
        // With no session, each AutoModule call must do nothing and throw nothing; the flag
        // staying false shows that play() had no effect.
        MyMediaBrowserService.mediaSession = null;
        auto.updateTrackInfo(Arguments.createMap());
        auto.play();
        auto.pause();
        auto.stop();
        assertFalse(MyMediaBrowserService.isTrackPlayerActive);
        // Puts the service's own session back for the rest of the test and for teardown.
        MyMediaBrowserService.mediaSession = session;
    }

    @Test
    public void jsStopGivesControlBackToExoPlayer() {
        AutoModule auto = module();
        loadGenre("0");
        service.callback.onPlayFromMediaId("1", null);
        auto.play();
        auto.updateTrackInfo(phoneTrack());
        // Stopping JS returns the session to the channel ExoPlayer had, paused, with that
        // channel's Song B metadata.
        auto.stop();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        assertFalse(MyMediaBrowserService.exoPlayer.getPlayWhenReady());
        assertEquals("Song B", title());
        service.callback.onPause();
        // Control is back with ExoPlayer, so car buttons no longer go to JS.
        assertFalse(lastEvent().startsWith("car-remote"));
    }

    @Test
    public void startedServiceShowsForegroundNotification() {
        loadGenre("0");
        service.callback.onPlayFromMediaId("1", null);
        // The system's part: the session's controller sees the session's metadata.
        MediaController sessionController =
                (MediaController) MyMediaBrowserService.mediaSession.getController().getMediaController();
        shadowOf(sessionController).setMetadata((MediaMetadata) MyMediaBrowserService.mediaMetadataCompat.getMediaMetadata());
        // After a media-button start command, the service must be in the foreground as
        // notification 1. That notification shows the channel's title and artist, a Pause action
        // and the session token.
        controller.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)).startCommand(0, 1);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song B", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", notification.actions[0].title.toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    }

    @Test
    public void playerNotificationShowsPreparedChannelAndOpensApp() throws Exception {
        // The phone app's launcher activity.
        ComponentName activity = new ComponentName(service, "de.cylenor.radio.MainActivity");
        // The launcher filter lets the package manager resolve the app's launch intent, which the
        // notification's content intent must open.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(service.getPackageManager()).addIntentFilterForActivity(activity, launcher);
        loadGenre("0");
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Listing alone prepares channel 200; its notification, id 1, is waited for.
        CarHost.waitFor(() -> shadowOf(manager).getNotification(1) != null);
        Notification notification = shadowOf(manager).getNotification(1);
        // The title is the fixed text "Now playing " with its trailing space; the song goes into
        // the sub text.
        assertEquals("Now playing ", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist A", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Song A", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(activity, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void noisyAudioPausesPlayingChannel() {
        loadGenre("0");
        service.callback.onPlayFromMediaId("1", null);
        CarHost.waitFor(() -> MyMediaBrowserService.exoPlayer.isPlaying());
        // The broadcast the system sends when audio is about to move to the loudspeaker, e.g. when
        // headphones are unplugged; it must pause the channel.
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        CarHost.waitFor(() -> sessionState() == PlaybackStateCompat.STATE_PAUSED);
        assertFalse(MyMediaBrowserService.exoPlayer.getPlayWhenReady());
    }

    /** React Native's part: the module made through AutoPackage. */
    private AutoModule module() {
        // Each call gives react a new context and builds the module through AutoPackage, as React
        // Native would.
        react = new ReactApplicationContext(ApplicationProvider.getApplicationContext());
        return (AutoModule) new AutoPackage().createNativeModules(react).get(0);
    }

    /** What the phone's JS player plays. */
    private static WritableMap phoneTrack() {
        // The keys the JS side sends.
        WritableMap track = Arguments.createMap();
        track.putString("title", "Phone Song");
        track.putString("artwork", "https://cdn.example/phone.jpg");
        track.putString("artist", "Phone Artist");
        return track;
    }

    /** The car lists the root, then a genre's channels. */
    private List<MediaBrowserCompat.MediaItem> loadGenre(String genre) {
        // Each call binds and connects a new browser, and lists the root first, as a car does,
        // before the genre.
        MediaBrowserCompat browser = CarHost.connect(service);
        CarHost.load(browser, browser.getRoot());
        return CarHost.load(browser, genre);
    }

    /** Lets the 3 s poll run at least once and its answer arrive. */
    private static void waitForPolls() {
        // Four seconds of wall time, past the 3 s poll period; meanwhile CarHost.waitFor keeps the
        // looper and clock moving, so polls and their answers get to run.
        long end = System.currentTimeMillis() + 4_000;
        CarHost.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static String playingUrl() {
        // The URI of the item ExoPlayer holds, whether it is playing or only prepared.
        return MyMediaBrowserService.exoPlayer.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private static String metadata(String key) {
        // Reads the metadata the service last published; a key it did not set gives null.
        return MyMediaBrowserService.mediaMetadataCompat.getString(key);
    }

    private static String title() {
        return metadata(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
    }

    private static int sessionState() {
        // Read through the session's controller, as the car sees it.
        return MyMediaBrowserService.mediaSession.getController().getPlaybackState().getState();
    }

    private String lastEvent() {
        // Name and parameters of the latest event; fails if no event was emitted.
        Map.Entry<String, Object> event = react.emittedEvents.get(react.emittedEvents.size() - 1);
        return event.getKey() + " " + event.getValue();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared by that class itself; set(null, value) works
        // because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
