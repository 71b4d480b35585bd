// Stand-in for React Native (no build of it runs on a JVM): only the members this project calls.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
