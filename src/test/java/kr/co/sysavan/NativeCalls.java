package kr.co.sysavan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Test hook into the native stand-in library (stubs/native/cocos2dcpp.c): the calls it received,
 * one per line, as it printed them.
 */
public final class NativeCalls {
    /**
     * take() returns only what arrived since its last call, so the text is kept here for repeated
     * reads.
     */
    private static final StringBuilder received = new StringBuilder();

    static {
        // Loaded once, before take() can be called.
        System.loadLibrary("cocos2dcpp");
    }

    private NativeCalls() {
    }

    private static native String take();

    /** Every call received since the last clear(). */
    public static synchronized String all() {
        received.append(take());
        return received.toString();
    }

    public static synchronized void clear() {
        // Drains the native side first, so calls made before clear() do not show up later.
        all();
        received.setLength(0);
    }

    /**
     * Runs the main looper until the native side has received a call containing {@code call}
     * (the GL thread runs on its own), or fails after fifteen seconds.
     */
    public static String await(String call) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Matches a substring, so a prefix such as "nativeNotifyOnPrepareComplete(true, " also
        // works.
        while (!all().contains(call)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("native side never received " + call + "; it received:\n" + all());
            }
            // Idling runs main-thread work that may lead to the call. Sleeping gives the GL thread
            // time to deliver it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return all();
    }
}
