// Stand-in for React Native (no build of it runs on a JVM): only the members this project calls.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {
    public static WritableMap createMap() {
        return new MapOfStrings();
    }

    private static class MapOfStrings extends LinkedHashMap<String, String> implements WritableMap {
        @Override
        public String getString(String name) {
            return get(name);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }
    }
}
