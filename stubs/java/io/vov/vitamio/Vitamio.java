// Stands in for Vitamio's native-library set-up: playback goes to android.media.MediaPlayer, so
// there is nothing to unpack and initialising just succeeds.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    private static volatile boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static boolean initialize(Context context) {
        initialized = true;
        return true;
    }
}
