/*
 * Runs the whole flow once and prints it instead of asserting: a RadioServer loaded from a JSON
 * file, the Auto module, the service, and a car browser that lists the genres and the first
 * genre's channels. The car plays the second channel, and the server changes that channel's track
 * so the poll can show it. Then JS plays, the car presses pause and play, JS pauses and stops, and
 * the car stops. Each step prints the session's title, artist, art URI and state, and the end
 * prints every event the JS side received.
 */
package com.elrolin;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import radioserver.RadioServer;

/**
 * The start: `mvn test -Dtest=RadioExample`. Plays the hosts' part (the radio's server, React
 * Native's and Android Auto's) around the service and the Auto module, and prints what the car
 * and the JS side see.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioExample {
    @Test
    public void run() throws Exception {
        // The path is resolved against the working directory, so the run must start from the
        // directory that holds stubs/.
        RadioServer server = RadioServer.fromFile("stubs/radio-server/radio.json");
        // Set before the service is created, so its fetches go to this server.
        MyMediaBrowserService.serverUrl = server.start();
        ReactApplicationContext react = new ReactApplicationContext(ApplicationProvider.getApplicationContext());
        AutoModule auto = (AutoModule) new AutoPackage().createNativeModules(react).get(0);
        System.out.println("React Native module: " + auto.getName());

        MyMediaBrowserService service = Robolectric.buildService(MyMediaBrowserService.class).create().get();
        MediaBrowserCompat browser = CarHost.connect(service);
        System.out.println("Car root: " + browser.getRoot());
        for (MediaBrowserCompat.MediaItem genre : CarHost.load(browser, browser.getRoot())) {
            System.out.println("  genre " + genre.getMediaId() + ": " + genre.getDescription().getTitle());
        }
        // "0" is the first genre; it must hold at least two channels, because get(1) below needs a
        // second one.
        List<MediaBrowserCompat.MediaItem> channels = CarHost.load(browser, "0");
        for (MediaBrowserCompat.MediaItem channel : channels) {
            System.out.println("  channel " + channel.getMediaId() + ": " + channel.getDescription().getTitle()
                    + " (" + channel.getDescription().getDescription() + ") " + channel.getDescription().getMediaUri());
        }

        // The second listed channel, whose media id is its position in the list.
        MediaBrowserCompat.MediaItem chosen = channels.get(1);
        System.out.println("Car plays " + chosen.getDescription().getTitle());
        service.callback.onPlayFromMediaId(chosen.getMediaId(), null);
        // Waits, up to ten seconds, until the prepared stream actually plays.
        CarHost.waitFor(() -> MyMediaBrowserService.exoPlayer.isPlaying());
        System.out.println("  ExoPlayer plays " + MyMediaBrowserService.exoPlayer.getCurrentMediaItem().playbackProperties.uri);
        printSession();

        // The stream URL ends in the channel id, so ".../stream/12" gives 12, which setTrack takes
        // as an int.
        String channelId = chosen.getDescription().getMediaUri().getLastPathSegment();
        System.out.println("Server: channel " + channelId + " now plays \"Midnight Train\"");
        server.setTrack(Integer.parseInt(channelId), "Midnight Train", "The Late Shift", "/covers/midnight-train.jpg");
        // The service's poll carries the new title into the session.
        CarHost.waitFor(() -> "Midnight Train".equals(title()));
        System.out.println("After the poll:");
        printSession();

        System.out.println("JS: Auto.play()");
        // From here JS leads, so the car's pause and play below go to JS as car-remote events, not
        // to ExoPlayer.
        auto.play();
        printSession();
        System.out.println("Car presses pause, then play");
        service.callback.onPause();
        service.callback.onPlay();
        System.out.println("JS: Auto.pause()");
        auto.pause();
        printSession();
        System.out.println("JS: Auto.stop()");
        // Stopping JS hands control back to ExoPlayer, so the car's stop below pauses the player.
        auto.stop();
        printSession();
        System.out.println("Car presses stop");
        service.callback.onStop();
        // Waits until ExoPlayer is no longer set to play before printing.
        CarHost.waitFor(() -> !MyMediaBrowserService.exoPlayer.getPlayWhenReady());
        printSession();

        System.out.println("Events the JS side received:");
        // Each entry is an event name and its parameters, in the order emitted.
        for (Map.Entry<String, Object> event : react.emittedEvents) {
            System.out.println("  " + event.getKey() + " " + event.getValue());
        }
        server.stop();
    }

    private static String title() {
        return MyMediaBrowserService.mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
    }

    private static void printSession() {
        MediaMetadataCompat metadata = MyMediaBrowserService.mediaMetadataCompat;
        int state = MyMediaBrowserService.mediaSession.getController().getPlaybackState().getState();
        // 3 and 2 are PlaybackStateCompat's STATE_PLAYING and STATE_PAUSED; any other state prints
        // as its number.
        System.out.println("  session: " + title() + " / "
                + metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE) + " / "
                + metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI) + ", state "
                + (state == 3 ? "PLAYING" : state == 2 ? "PAUSED" : String.valueOf(state)));
    }
}
