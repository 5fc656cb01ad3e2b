package kr.co.sysavan.ssboard;

/**
 * When enabled, board commands are logged and their query is shown as a toast.
 */
public class BoardDebug {
    /**
     * Static, so it is off by default and shared by every board view.
     */
    public static boolean enabled = false;
}
