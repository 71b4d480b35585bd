/*
 * Supplies the content of the playback notification: a tap action that opens the launcher
 * activity, the app icon, a fixed title, and text and subtext read from MyMediaBrowserService's
 * static mediaMetadataCompat each time the notification manager asks.
 */
package com.elrolin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import de.cylenor.radio.R;

public class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {

    private Context context;

    public DescriptionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        // Opens the app's launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 and flags 0 make repeated calls match one existing PendingIntent for the
        // same intent.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
        // Decoded synchronously on every call and returned directly, so the callback is never
        // used.
        return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    }

    @Override
    public String getCurrentContentText(Player player) {
        // The current artist and title, from the metadata the service published last.
        return MyMediaBrowserService.mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
    }

    @Override
    public String getCurrentContentTitle(Player player) {
        return "Now playing ";
    }

    @Override
    public String getCurrentSubText(Player player) {
        // Subtext shows the display title, so both text lines follow whatever metadata the service
        // set last.
        return MyMediaBrowserService.mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
    }
}
