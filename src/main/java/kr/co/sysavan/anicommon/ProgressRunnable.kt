/*
 * Shows or hides the game's progress indicator; run throws if the activity is not a GameActivity.
 */
package kr.co.sysavan.anicommon

import android.app.Activity
import kr.co.sysavan.cartown.GameActivity

internal class ProgressRunnable(private val activity: Activity, private val visible: Boolean): Runnable {

  override fun run() {
    (activity as GameActivity).setProgressVisible(visible)
  }

}
