package kr.co.sysavan.ssgamelib;

/** Runs a bridge's callback into native code on the game's GL thread. */
public interface CommonGLQueueMessage {
    /**
     * The runnable may run later, on a thread other than the caller's.
     */
    void run(Runnable runnable);
}
