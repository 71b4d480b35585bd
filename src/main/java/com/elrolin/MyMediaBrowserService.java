/*
 * Serves a browsable list of radio genres and their channels to media browser clients such as a
 * car head unit, and plays the chosen channel's stream through one ExoPlayer behind one
 * MediaSession. The first root request downloads genres and streams; getChannelList answers that
 * pending request, then loadGenreChildren fills tempChannelList with genre 0 and starts a 3-second
 * playlist poll that republishes the title when it changes. Session callbacks move currentIndex
 * through tempChannelList, get the stream URL from setMetaData and pass it to initializeExoPlayer.
 * While remotePlay has set isTrackPlayerActive, play, pause and stop go out as events through
 * AutoModule instead of driving ExoPlayer. State lives in static fields, so onCreate must run
 * before any static method uses mediaSession, exoPlayer or baseContext.
 */
package com.elrolin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import de.cylenor.radio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are static and assigned in onCreate, so the static entry points near the end reach
 * the session and player of the most recently created instance.
 */
public class MyMediaBrowserService extends MediaBrowserServiceCompat {
    private MediaBrowserServiceCompat service;
    /**
     * Position of the current channel in tempChannelList; the skip callbacks wrap it at both ends
     * and the playlist poll reads the channel at this position.
     */
    private static Integer currentIndex = 0;



    /**
     * Created in onCreate; its token goes to browser clients through setSessionToken and to both
     * notification paths.
     */
    public static MediaSessionCompat mediaSession;


    private Notification myPlayerNotification;
    private PlayerNotificationManager playerNotificationManager;
    /**
     * One ID shared by the channel created in createNotificationChannel, the builder in
     * onStartCommand and the PlayerNotificationManager.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /** Scheme and host of the radio's server, for the channel list, the playlist and the covers. */
    public static String serverUrl = "https://www.radio.example";

    private Context mContext;
    /**
     * Starts empty so that the first root request triggers the download; a length below 1 means
     * nothing has been loaded yet.
     */
    private JSONArray channelList = new JSONArray();
    /**
     * Null until getChannelList succeeds; genre media IDs are positions in this array, so "0" is
     * its first entry.
     */
    private JSONArray genreList;
    /**
     * Parent ID of the latest onLoadChildren call; scheduleChannelListPoll reloads only once this
     * is set.
     */
    private String tempParentId = null;
    /**
     * Result of the latest onLoadChildren call, answered later by getChannelList when the download
     * completes.
     */
    private  MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> tempResult;

    public static SimpleExoPlayer exoPlayer;
    private  MediaPlayer player;
    /**
     * Created lazily by whichever of getChannelList or getChannelDetails runs first, then reused.
     */
    public static RequestQueue queue;

    /**
     * Set in onCreate so that static methods have a Context for the data source and the request
     * queue.
     */
    public static Context baseContext;

    private JSONArray urlList;

    Handler handler = new Handler();

    /**
     * Channels of the current channel's genre, in lookup order. Replaced by a new list when a genre
     * is loaded or the car plays from the genre it listed, never edited in place.
     */
    static List<JSONObject> tempChannelList = new ArrayList<>();
    /** Channels of the genre the car listed last; a channel's media ID is its position here. */
    static List<JSONObject> browsedChannelList = new ArrayList<>();

    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    private AudioFocusRequest audioFocusRequest;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while the service
     * exists.
     */
    private IntentFilter intentFilter=new  IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver myNoisyAudioStreamReceiver=new  BecomingNoisyReceiver();

    /**
     * True after remotePlay; cleared by remoteStop and onPlayFromMediaId. While true, onPlay and
     * onPause only update session state and send events, and the poll does nothing.
     */
    public static Boolean isTrackPlayerActive = false;
    /**
     * Forwarded play state; remotePlay and remotePause change the session state only when this
     * differs from the requested one.
     */
    public static Boolean isPlaying = false;
    /**
     * Last metadata put on the session; getChannelDetails reads its display title to decide
     * whether the playlist title is new.
     */
    public static MediaMetadataCompat mediaMetadataCompat;


    /**
     * Runs scheduleChannelListPoll's task; cancelled in onDestroy, after which it accepts no new
     * tasks.
     */
    Timer timer = new Timer();
    /** Runs the now-playing poll; loadGenreChildren replaces it, onDestroy cancels it. */
    private Timer pollTimer = new Timer();






    /**
     * Non-null after a playback error or remoteStop; onPlay then rebuilds the player for
     * currentIndex, and play-from-ID and the skips clear it because they prepare a new stream
     * anyway.
     */
    static ExoPlaybackException playError = null;



    /**
     * Every client gets the same root, whose ID onLoadChildren checks by value.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("RootID", null);
    }


    /**
     * Runs getChannelList now and then every 5 seconds; each run that finds tempParentId set
     * downloads again and answers tempResult.
     */
    public void scheduleChannelListPoll() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i("looping","Loogping");
                if(tempParentId!=null) {
                    getChannelList();

                }
            }

        }, 0, 5000);
    }


    /**
     * Channels exist only from API 26 on; this runs from both onCreate and onStartCommand, and
     * creating a channel again with the same ID and values does nothing.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }


    }

    // Called by the system every time a client explicitly starts the service by calling
    // startService(Intent), providing the arguments it supplied and a unique integer token
    // representing the start request.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {



        createNotificationChannel();
        // Reads the metadata last set on the session so the foreground notification shows the
        // current channel; before any channel is chosen, onCreate's empty metadata gives no title
        // or subtitle.
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        MediaDescriptionCompat description = mediaMetadata.getDescription();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                // Add the metadata for the currently playing track
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())

                // Enable launching the player by clicking the notification
                .setContentIntent(controller.getSessionActivity())

                // Send a stop action when the notification is swiped away
                .setDeleteIntent(

                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                PlaybackStateCompat.ACTION_STOP))

                // Make the transport controls visible on the lockscreen
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)


                // Add an app icon and set its accent color
                // Be careful about the color
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setColor(ContextCompat.getColor(this, R.color.black))

                // Add a pause button
                .addAction(
                        new NotificationCompat.Action(
                                R.drawable.pause, "Pause",
                                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                        PlaybackStateCompat.ACTION_PLAY_PAUSE)))


                // Take advantage of MediaStyle features
                .setStyle(
                        new androidx.media.app.NotificationCompat.MediaStyle()
                                .setMediaSession(mediaSession.getSessionToken())
                                .setShowActionsInCompactView(0)

                                // Add a cancel button
                                .setShowCancelButton(true)
                                .setCancelButtonIntent(
                                        MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                                                PlaybackStateCompat.ACTION_STOP)));

        // Uses notification ID 1, the same ID given to PlayerNotificationManager in onCreate, so
        // both post under one notification.
        startForeground(1, builder.build());
        // The system does not restart the service after killing it unless a start request is
        // pending.
        return START_NOT_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Static methods such as initializeExoPlayer and getChannelDetails rely on this, so it
        // must be set before any of them runs.
        baseContext = getBaseContext();

        // Create a new Media player
        exoPlayer = new SimpleExoPlayer.Builder(this).build();

        // Create a new MediaSession
        mediaSession = new MediaSessionCompat(this, "AutoTestMediaSession");
        // The callback is attached before the session is activated, so no transport command
        // arrives without a handler.
        mediaSession.setCallback(callback);


        // Empty metadata keeps getMetadata from returning null in onStartCommand before a channel
        // is chosen.
        mediaMetadataCompat = new MediaMetadataCompat.Builder()

                .build();
        mediaSession.setMetadata(mediaMetadataCompat);
        // Starts paused at position 0 with speed 1, advertising play/pause and both skips.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                .build();
        mediaSession.setPlaybackState(state);
        mediaSession.setActive(true);
        // The browser service hands this token to connecting clients so they can control the
        // session.
        setSessionToken(mediaSession.getSessionToken());
        // From here on, every play-when-ready change of ExoPlayer is mirrored into the session
        // state.
        exoPlayer.addListener(exoPlayerEventListener);
        registerReceiver(myNoisyAudioStreamReceiver, intentFilter);

        createNotificationChannel();
        // Posts the player notification under ID 1, with its text supplied by DescriptionAdapter.
        playerNotificationManager = new PlayerNotificationManager(this, CHANNEL_ID, 1, new DescriptionAdapter(this));
        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        playerNotificationManager.setPlayer(exoPlayer);
    }



    @Override
    public void onDestroy() {
        // Detaches the notification and listener before releasing the player, and cancels both
        // timers so that no poll reaches the released player or session.
        super.onDestroy();
        unregisterReceiver(myNoisyAudioStreamReceiver);
        playerNotificationManager.setPlayer(null);
        exoPlayer.removeListener(exoPlayerEventListener);
        exoPlayer.release();
        timer.cancel();
        pollTimer.cancel();
        mediaSession.release();
    }
    /**
     * Routes transport commands either to ExoPlayer or, while isTrackPlayerActive is set, to the
     * React Native side as events through AutoModule.
     */
    MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            Log.i("Callback","Playing");
            // In track-player mode the session advertises only play/pause, so skips are not
            // offered while the other player is in charge.
            if(isTrackPlayerActive)
            {
                isPlaying=true;
                PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                        .build();
                mediaSession.setPlaybackState(state);

                // The payload is constant; the event name alone says what happened.
                WritableMap params = Arguments.createMap();
                params.putString("eventProperty", "someValue");
                AutoModule.sendEvent("car-remote-play",params);

            }
            else {
                PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                        .build();
                mediaSession.setPlaybackState(state);


                // A player that failed, or one that remoteStop marked with playError, is prepared
                // again on the current channel, which also republishes its metadata.
                exoPlayer.setPlayWhenReady(true);
                if(playError!=null){
                    playError = null;
                    initializeExoPlayer(setMetaData(currentIndex));
                }

            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            playError = null;
            // The media ID is the channel's position in browsedChannelList, as onLoadChildren
            // handed it out.
            tempChannelList = browsedChannelList;
            // Media IDs are decimal positions, so "2" selects the third channel of the listed
            // genre.
            currentIndex = Integer.parseInt(mediaId);
            // Set before preparing so that playback starts as soon as the stream is ready.
            exoPlayer.setPlayWhenReady(true);
            String url = setMetaData(currentIndex);
            // Hands control back to ExoPlayer, so later play and pause commands drive it directly.
            isTrackPlayerActive=false;
            initializeExoPlayer(url);

        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.i("onSkipToNext","onSkipToNext");
            playError = null;
            // Wraps forward: with 4 channels, index 3 becomes 0; any other index moves up by one.
            if (currentIndex == tempChannelList.size() - 1) {
               currentIndex = 0;
            } else {
               currentIndex += 1;
            }
            String url = setMetaData(currentIndex);
            exoPlayer.setPlayWhenReady(true);

            initializeExoPlayer(url);
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            playError = null;

            // Wraps backward: with 4 channels, index 0 becomes 3.
            if (currentIndex == 0) {
                currentIndex = tempChannelList.size() - 1;
            } else {
                currentIndex -= 1;
            }
            String url = setMetaData(currentIndex);
            exoPlayer.setPlayWhenReady(true);

            initializeExoPlayer(url);
            Log.i("onSkipToPrevious","onSkipToPrevious");
        }


        @Override
        public void onPause() {
            super.onPause();
            Log.i("Callback","onPause");
            // Only in track-player mode does this publish a paused state itself; otherwise the
            // ExoPlayer listener publishes it after play-when-ready drops.
            if(isTrackPlayerActive)
            {
                isPlaying=false;

                PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                        .build();
                mediaSession.setPlaybackState(state);

                WritableMap params = Arguments.createMap();
                params.putString("eventProperty", "someValue");
                AutoModule.sendEvent("car-remote-pause",params);



            }
            else {
                exoPlayer.setPlayWhenReady(false);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.i("onPlayerError","inside onStop");
            isPlaying=false;
            // The stop event goes out only when the track player is not active, and ExoPlayer is
            // paused rather than released, so a later onPlay can resume on the prepared stream.
            if(!isTrackPlayerActive)
            {
                WritableMap params = Arguments.createMap();
                params.putString("eventProperty", "someValue");
                AutoModule.sendEvent("car-remote-stop",params);

                exoPlayer.setPlayWhenReady(false);

            }
        }
    };



    Player.EventListener exoPlayerEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Storing the error makes the next onPlay prepare the stream again, and dropping
            // play-when-ready makes the listener publish the paused state.
            Log.i("onPlayerError", String.valueOf(error));
            playError = error;
            exoPlayer.setPlayWhenReady(false);
        }
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Every change, whether from the callbacks, remoteStop or an error, is republished
            // with the full action set at position 0 and speed 1.
            if (playWhenReady) {
                PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                        .build();
                mediaSession.setPlaybackState(state);
            } else {
                PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                        .build();
                mediaSession.setPlaybackState(state);
            }
        }

    };

    /**
     * Builds tempChannelList for one genre in the genre's own order: for IDs [7, 3] it holds
     * channel 7 then channel 3. Every stream entry with a matching ID is added. equals also
     * compares types, so an ID stored as a number in one list and as a string in the other never
     * matches.
     */
    private void loadGenreChildren(String parentId) {
        //clear old channel list
        try {
            JSONObject obj = (JSONObject) genreList.get(Integer.parseInt(parentId));
            JSONArray channelIds = obj.getJSONArray("channels");

            tempChannelList = new ArrayList<>();

            for (int j = 0; j < channelIds.length(); j++) {
                for (int i = 0; i < channelList.length(); i++) {
                    JSONObject channel = (JSONObject) channelList.get(i);
                    if (channelIds.get(j).equals(channel.get("channel_id"))) {

                        tempChannelList.add(channel);
                    }
                }
            }
            // The car's listing of this genre then gives media IDs that point into the same list.
            browsedChannelList = tempChannelList;
            currentIndex = 0;
            // Prepares the first channel but leaves it paused, so the session has a channel ready
            // before the user presses play.
            initializeExoPlayer(setMetaData(0));
            exoPlayer.setPlayWhenReady(false);

              // A cancelled Timer cannot be scheduled again, so a new one replaces it and only one
              // poll runs at a time.
              pollTimer.cancel();
              pollTimer = new Timer();
              // Runs immediately and then every 3 seconds; getChannelDetails also checks the
              // track-player flag itself.
              pollTimer.scheduleAtFixedRate(new TimerTask(){
                @Override
                public void run(){
                    if(!isTrackPlayerActive)
                    {
                        getChannelDetails();
                    }

                }
            },0,3000);
        } catch (JSONException e) {
            // A malformed genre entry leaves the previous poll running; it is neither cancelled
            // nor restarted.
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.i("inside onLoadChildren", parentId);
        // Kept so that getChannelList's response, which arrives later, can answer this request.
        this.tempParentId = parentId;
        this.tempResult = result;

        // Detaching lets the result be sent after this method returns, here from the Volley
        // response in getChannelList.
        result.detach();

        if (tempParentId.equals("RootID")) {

            Log.i("length", String.valueOf(channelList.length()));
            // With no channels yet, the download answers the root request from getChannelList;
            // afterwards the genres are listed straight from memory.
            if (channelList.length() < 1) {
                getChannelList();
            } else {
                try {
                    List<MediaBrowserCompat.MediaItem> list = new ArrayList<>();

                    for (int i = 0; i < genreList.length(); i++) {
                        JSONObject obj = (JSONObject) genreList.get(i);


                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                .setTitle(obj.getString("name"))
                                .setMediaId(String.valueOf(i)).build();
                        list.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));


                    }

                    tempResult.sendResult(list);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                JSONObject obj = (JSONObject) genreList.get(Integer.parseInt(tempParentId));
                JSONArray channelIds = obj.getJSONArray("channels");

                // A fresh list rather than clear(), so a tempChannelList that still refers to the
                // old list keeps the playing genre intact.
                browsedChannelList = new ArrayList<>();

                List<MediaBrowserCompat.MediaItem> list = new ArrayList<>();


                for (int j = 0; j < channelIds.length(); j++) {
                    for (int i = 0; i < channelList.length(); i++) {
                        JSONObject channel = (JSONObject) channelList.get(i);
                        if (channelIds.get(j).equals(channel.get("channel_id"))) {
                            Log.i("condition", "" + channelIds.get(j) + channel.get("channel_id"));
                            JSONObject metaData = channel.getJSONObject("data");
                            String segmentName = metaData.getString("segmentname");
                            String name = channel.getString("name");
                            // artist and cover are required, although not shown in the item
                            metaData.getString("artist");
                            // Taken before the add below, so the media ID equals the channel's
                            // index: the third matched channel gets "2", which onPlayFromMediaId
                            // parses back.
                            String mediaId = String.valueOf(browsedChannelList.size());
                            metaData.getString("cover");


                            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                    .setDescription(segmentName)
                                    .setTitle(name)
                                    .setMediaId(mediaId)
                                    .setMediaUri(Uri.parse(channel.getString("url")))

                                    .build();


                            list.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                            // Must stay paired with the list.add above so that item positions and
                            // browsedChannelList positions agree.
                            browsedChannelList.add(channel);


                        }
                    }
                }
                result.sendResult(list);

            } catch (JSONException e) {
                e.printStackTrace();
                // null tells the client that loading failed.
                result.sendResult(null);
            }

        }

    }


    /**
     * Publishes a playlist entry's title, artist and cover as session metadata and sends the same
     * fields to the React Native side. The cover is taken as a path on serverUrl. Fields are read
     * in order, so a missing one leaves it and every later field null (streamUrl stays ""), and
     * the metadata is still published.
     */
    private static void updateMetaData(
            JSONObject obj
    ) {

        String title = null;
        String cover = null;
        String artist = null;
        String streamUrl = "";




        try {
            title = obj.getString("title");

            streamUrl = tempChannelList.get(currentIndex).getString("url");
            cover = serverUrl + obj.getString("cover");
            artist = obj.getString("artist");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        mediaMetadataCompat = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_ART_URI, cover)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                .build();
        mediaSession.setMetadata(mediaMetadataCompat);

        WritableMap params = Arguments.createMap();
        params.putString("src", streamUrl);
        params.putString("title", title);
        params.putString("artist", artist);
        params.putString("img", cover);
        AutoModule.sendEvent("update-track-info",params);

    }

    /**
     * Publishes the channel at index in tempChannelList as session metadata, mirrors it to the
     * React Native side through updateMobTrackInfo, and returns the channel's stream URL. index
     * must lie within tempChannelList. A missing field leaves it and the later ones null, so the
     * returned URL is null when "url" or anything read before it is missing.
     */
    private static String setMetaData(Integer index) {

        String title = null;
        String cover = null;
        String artist = null;
        JSONObject metaData = null;
        String streamUrl = null;






        try {
            JSONObject obj = tempChannelList.get(index);
            metaData = obj.getJSONObject("data");

            title = metaData.getString("title");
            cover = metaData.getString("cover");
            streamUrl = obj.getString("url");
            artist = metaData.getString("artist");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        mediaMetadataCompat = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_ART_URI, cover)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)

                .build();
        mediaSession.setMetadata(mediaMetadataCompat);

        // Sends the same channel's fields as an update-track-info event, so the car and the app
        // show the same channel.
        updateMobTrackInfo(index);


        return streamUrl;

    }





    /**
     * Replaces whatever ExoPlayer was playing with the stream at url and prepares it; whether it
     * then plays depends on the play-when-ready value the caller sets.
     */
    private  static void initializeExoPlayer(String url) {
        Log.i("initializeExoPlayer","inside");
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build();

        // Passing true makes ExoPlayer request and handle audio focus itself for media playback.
        exoPlayer.setAudioAttributes(audioAttributes, true);

        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(baseContext, Util.getUserAgent(baseContext, "RadioApp"));


        // This is the MediaItem representing the media to be played.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();

    }

    /**
     * Downloads genres and streams in one GET, replaces both arrays, answers the pending
     * tempResult with one browsable item per genre (media ID = index), then loads genre 0. On a
     * network error tempResult gets null; a JSON error answers nothing.
     */
    private void getChannelList() {

        // One request queue serves every request.
        if (queue == null) {
            // Created with this service as context; getChannelDetails uses baseContext when it
            // creates the queue first.
            queue = Volley.newRequestQueue(this);
        }
        String url = serverUrl + "/typo3conf/ext/ep_channel/Scripts/getCarPlayDataProxy.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                ( Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            genreList = response.getJSONArray("genre");

                            channelList = response.getJSONArray("streams");

                            List<MediaBrowserCompat.MediaItem> list = new ArrayList<>();

                            for (int i = 0; i < genreList.length(); i++) {
                                JSONObject obj = (JSONObject) genreList.get(i);


                                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                        .setTitle(obj.getString("name"))
                                        .setMediaId(String.valueOf(i)).build();
                                list.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));


                            }

                            // The root is answered first; loadGenreChildren then prepares genre 0
                            // and starts the playlist poll.
                            tempResult.sendResult(list);
                            loadGenreChildren("0");


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Answers the waiting root request with null, which tells the client that
                        // loading failed.
                        tempResult.sendResult(null);
                    }
                });
        queue.add(jsonObjectRequest);
    }

    /**
     * Polls the playlist for the current channel's title and republishes it only when it differs
     * from the one shown. The entry is keyed by channel ID, so channel_id 12 is read from
     * "channel-12".
     */
    public static void getChannelDetails() {

        if(!isTrackPlayerActive) {


            if (queue == null) {
                queue = Volley.newRequestQueue(baseContext);
            }
            String url = serverUrl + "/typo3conf/ext/ep_channel/Scripts/playlist.php";

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            String updatedTitle = "";
                            // The channel is read when the response arrives, so a skip made during
                            // the request is already reflected.
                            JSONObject currentTrackInfo = tempChannelList.get(currentIndex);
                            JSONObject playlistEntry = null;

                            try {

                                playlistEntry = response.getJSONObject("channel-" + currentTrackInfo.getInt("channel_id"));
                                updatedTitle = playlistEntry.getString("title");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Bundle bundle = mediaMetadataCompat.getBundle();
                            JSONObject shownMetadata = new JSONObject();
                            // Copies the metadata bundle into JSON so the shown title can be read
                            // with getString; an entry that fails to convert is left out.
                            for (String key : bundle.keySet()) {
                                try {
                                    shownMetadata.put(key, JSONObject.wrap(bundle.get(key)));
                                } catch (JSONException e) {
                                }
                            }
                            String currentTitle = "";
                            try {
                                // When the key is missing currentTitle stays "".
                                currentTitle = shownMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Republished only when the playlist has the current channel's entry.
                            if (playlistEntry != null && !currentTitle.equals(updatedTitle)) {
                                Log.i("CDcurrentTitle", currentTitle);
                                Log.i("CDupdatedTitle", updatedTitle);
                                updateMetaData(playlistEntry);

                            }


                        }
                    }, new Response.ErrorListener() {

                        // A failed poll leaves the metadata unchanged, and the next run 3 seconds
                        // later tries again.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

            queue.add(jsonObjectRequest);
        }


    }

    /**
     * Replaces the session metadata with the track info from the React Native side without sending
     * an event back. While the track player is inactive, the next poll replaces this title if the
     * playlist's title differs.
     */
    public static void updateTrackInfo(ReadableMap trackInfo) {
        String title = trackInfo.getString("title");
        String artwork = trackInfo.getString("artwork");
        String artist = trackInfo.getString("artist");

        mediaMetadataCompat = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_ART_URI, artwork)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)

                .build();
        Log.i("TrackInfo2", String.valueOf(trackInfo));
        mediaSession.setMetadata(mediaMetadataCompat);

    }


    /**
     * Changes only the session state; ExoPlayer is not touched. It advertises play/pause alone, as
     * in track-player mode.
     */
    public static void remotePause() {


        if(isPlaying) {
            Log.i("inside","remotePause");

            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                    .build();
            mediaSession.setPlaybackState(state);
            isPlaying=false;

        }
    }
    public static void remotePlay() {

        // Set before the check so that later session callbacks are forwarded and the poll stops,
        // even when already playing.
        isTrackPlayerActive = true;
        if(!isPlaying) {
            Log.i("inside","remotePlay");

            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                    .build();
            mediaSession.setPlaybackState(state);
            isPlaying=true;
        }
    }
    /**
     * Hands control back from the track player: both flags are cleared, ExoPlayer is paused, the
     * full action set is restored and the current channel's metadata is republished, which also
     * sends update-track-info.
     */
    public static void remoteStop() {
        Log.i("inside","remoteStop");


        isPlaying = false;
        isTrackPlayerActive = false;
        exoPlayer.setPlayWhenReady(false);
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                .build();
        mediaSession.setPlaybackState(state);

        setMetaData(currentIndex);
        // A non-null playError makes the next onPlay prepare the stream again instead of only
        // setting play-when-ready.
        playError =  ExoPlaybackException.createForRemote("remoteStop");



    }



    /**
     * Sends the fields of the channel at index in tempChannelList to the React Native side as
     * update-track-info, under the keys src, title, artist and img. Fields are read in the same
     * order as in setMetaData, so a missing one leaves it and every later field null.
     */
    private static void updateMobTrackInfo(Integer index) {

        String title = null;
        String cover = null;
        String artist = null;
        JSONObject metaData = null;
        String streamUrl = null;

        try {
            JSONObject obj = tempChannelList.get(index);
            metaData = obj.getJSONObject("data");

            title = metaData.getString("title");
            cover = metaData.getString("cover");
            streamUrl = obj.getString("url");
            artist = metaData.getString("artist");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        WritableMap params = Arguments.createMap();
        params.putString("src", streamUrl);
        params.putString("title", title);
        params.putString("artist", artist);
        params.putString("img", cover);
        AutoModule.sendEvent("update-track-info",params);

    }

}
