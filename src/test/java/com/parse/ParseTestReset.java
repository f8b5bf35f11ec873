package com.parse;

/** Robolectric starts the app anew for each test in one JVM: Parse's static set-up goes first. */
public final class ParseTestReset {
    private ParseTestReset() {
    }

    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // The command cache of the last test had no connectivity notifier left to stop.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
