package com.elrolin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The hosts' part under Robolectric: the car's browser, and the system binding it to the service. */
class CarHost {
    /** Binds the service as the system does and connects a browser to it as the car does. */
    static MediaBrowserCompat connect(MyMediaBrowserService service) {
        Application app = ApplicationProvider.getApplicationContext();
        ComponentName name = new ComponentName(app, MyMediaBrowserService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected);
        return browser;
    }

    /** The children the service answers for parentId. */
    static List<MediaBrowserCompat.MediaItem> load(MediaBrowserCompat browser, String parentId) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
            }
        });
        waitFor(() -> !children.isEmpty());
        browser.unsubscribe(parentId);
        return children;
    }

    /**
     * Runs the main looper, where Volley answers, and moves Robolectric's clock, which ExoPlayer's
     * playback thread runs on, until condition holds; fails after ten seconds.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
