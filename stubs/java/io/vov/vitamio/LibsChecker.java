// Stands in for Vitamio's LibsChecker: makes sure the player is set up before a screen uses it.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
    public static boolean checkVitamioLibs(Activity activity) {
        // Never false here: when not yet set up, the library starts its set-up activity, finishes
        // this one and returns false.
        return Vitamio.isInitialized(activity) || Vitamio.initialize(activity);
    }
}
