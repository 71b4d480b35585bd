// Stand-in for React Native (no build of it runs on a JVM): only the members this project calls.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);
}
