package com.elrolin;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

//class that handles interaction between JS module and android
public class AutoModule extends ReactContextBaseJavaModule {
  /**
   * Static, so sendEvent can work without an instance; it holds the context of the most recently
   * constructed module and is null until one exists.
   */
  private static ReactApplicationContext reactContext;


    AutoModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        // JS reaches this module under the name "Auto"; renaming it breaks those callers.
        return "Auto";
    }

    //method to send event to js module from android
    public static void sendEvent(String eventName, WritableMap params) {
        // Sends nothing until an AutoModule has been constructed and reactContext is set.
        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    //method that interacts with js to send track info, inturn calls the service method to update track info
    @ReactMethod
    public void updateTrackInfo(ReadableMap data){
        Log.i("TrackInfo1",String.valueOf(data));
        // Without a media session the call is dropped silently; JS gets no error or callback.
        if (MyMediaBrowserService.mediaSession != null) {
            MyMediaBrowserService.updateTrackInfo(data);
        }
    }
    //method that interacts with js to pause the player, inturn calls a remote pause method
    @ReactMethod
    public void pause() {
        Log.i("pause","");
        if (MyMediaBrowserService.mediaSession != null) {
            MyMediaBrowserService.remotePause();

        }
    }
    //method that interacts with js to play the player, inturn calls a remote play method
    @ReactMethod
    public void play() {
        Log.i("play","");
        if (MyMediaBrowserService.mediaSession != null) {
            MyMediaBrowserService.remotePlay();

        }
    }
    //method that interacts with js to stop the player, inturn calls a remote stop method
    @ReactMethod
    public void stop() {
        Log.i("stop","");
        if (MyMediaBrowserService.mediaSession != null) {
            MyMediaBrowserService.remoteStop();

        }
    }
}
