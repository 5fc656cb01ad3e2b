/*
 * Activity that shows the page named by the "url" intent extra in a WebView with JavaScript
 * enabled. Leaving it, by the back key or by the close image, always goes through a confirmation
 * dialog, and only that dialog's positive button finishes the activity.
 */
package kr.co.sysavan.anicommon

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import kr.co.sysavan.cartown_android_googlemarket.R

class WebViewActivity : Activity() {
    /**
     * Stays empty when the extra is absent, and in that case no page is loaded.
     */
    private var mUrl = ""

    /**
     * Asks whether to really close and warns that closing midway rules out applying again; "네"
     * (yes) finishes the activity, "아니요" (no) only dismisses the dialog.
     */
    private fun showCloseConfirm() {
        AlertDialog.Builder(this)
                .setMessage(
                        "정말 닫으시겠습니까?\n"
                        + "(중간에 닫으신 경우, 다시 응모하실 수 없습니다.)")
                .setPositiveButton(
                        "네", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        this@WebViewActivity.finish()
                    }
                })
                .setNegativeButton("아니요", null)
                .show()
    }

    /**
     * super is not called, so the back key never closes the screen directly and always shows the
     * dialog.
     */
    override fun onBackPressed() {
        showCloseConfirm()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_webview)

        val webView = findViewById<WebView>(R.id.webView)

        val settings = webView.settings!!
        settings.javaScriptEnabled = true // javascript 사용 설정

        webView.webViewClient = object : WebViewClient() {
            // Tapped links are loaded into this same WebView rather than handed to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return false
            }
        }

        val urlParameter = intent.getStringExtra("url")
        if (null != urlParameter) {
            mUrl = urlParameter
        }

        if (mUrl.length > 0) {
            webView.loadUrl(mUrl)
        }

        val closeImage = findViewById<ImageView>(R.id.imageView)
        // The close image uses the same confirmation path as the back key.
        closeImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showCloseConfirm()
            }
        })
    }
}
