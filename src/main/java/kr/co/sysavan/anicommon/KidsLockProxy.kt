/*
 * Lets code behind the external function show the KidsLock dialog and get its outcome back.
 * showKidsLock posts to the main thread and uses the activity stored by setActivity, which must
 * come first. Each result goes through the stored CommonGLQueueMessage, which runs the native
 * callback. With no queue set, the result is dropped.
 */
package kr.co.sysavan.anicommon

import android.app.Activity
import android.os.Handler
import android.os.Looper
import kr.co.sysavan.pinkfongid.membership.KidsLock
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage

object KidsLockProxy {

    private external fun nativeSendKidsLockResult(success: Boolean, from: String)

    private var activity : Activity? = null

    private var queueMessage : CommonGLQueueMessage? = null

    private var handler = Handler(Looper.getMainLooper())

    fun setActivity(act: Activity) {
        activity = act
    }
    fun setQueueMessage(glQueue: CommonGLQueueMessage) {
        queueMessage = glQueue
    }

    private fun sendKidsLockResult(success: Boolean, from: String) {
        queueMessage?.run(SendResultRunnable(success, from))
    }

    @JvmStatic
    fun showKidsLock(from: String) {
        handler.post() {
            // The first lambda reports success and the second failure, and both carry the caller's
            // from tag.
            KidsLock.show(activity!!, { -> sendKidsLockResult(true, from) }, { -> sendKidsLockResult(false, from) })
        }
    }

    private class SendResultRunnable(val success: Boolean, val from: String) : Runnable {
        override fun run() {
            KidsLockProxy.nativeSendKidsLockResult(success, from)
        }
    }
}
