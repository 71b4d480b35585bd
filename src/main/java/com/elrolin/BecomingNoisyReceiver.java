package com.elrolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

// pauses playback incase the output device changes it state to become noisy, rare cases in radio
class BecomingNoisyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // True only for the broadcast sent when audio output is about to switch, such as
        // headphones being unplugged.
        boolean isNoisy = AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction());
        if (isNoisy) {
            MyMediaBrowserService.exoPlayer.setPlayWhenReady(false);
        }
    }
}
