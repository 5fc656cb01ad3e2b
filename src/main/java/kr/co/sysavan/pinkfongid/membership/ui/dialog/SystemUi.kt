package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.app.Dialog
import android.view.View
import android.view.WindowManager

/**
 * Shows the dialog without bringing back the system bars of the immersive game: the window is not
 * focusable while it is shown, gets the immersive flags, and is then made focusable again.
 */
@Suppress("DEPRECATION")
fun Dialog.showAndHideSystemUI() {
    // Not focusable before show, so showing the window does not bring the system bars back.
    window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    show()
    // Set after show, once the window's decor view exists.
    window?.decorView?.systemUiVisibility = IMMERSIVE_FLAGS
    // Focusable again so the dialog takes focus and key input.
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}

@Suppress("DEPRECATION")
internal const val IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
    View.SYSTEM_UI_FLAG_FULLSCREEN
