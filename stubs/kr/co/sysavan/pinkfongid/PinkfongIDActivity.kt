/*
 * STAND-IN: the sign-in SDK's sign-in / sign-up / my-info screen. An e-mail field and one button:
 * in sign-in and sign-up the button signs that e-mail in and returns RESULT_OK; my-info shows the
 * signed-in e-mail and returns RESULT_OK. Back returns RESULT_CANCELED.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class PinkfongIDActivity : Activity() {
    lateinit var emailField: EditText
    lateinit var submitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pinkfongID = PinkfongID(this)
        val mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_SIGN_IN
        emailField = EditText(this).apply {
            hint = "E-mail"
            if (mode == MODE_MY_INFO) {
                setText(pinkfongID.userEmail())
                isEnabled = false
            }
        }
        submitButton = Button(this).apply {
            text = when (mode) {
                MODE_SIGN_UP -> "Sign up"
                MODE_MY_INFO -> "OK"
                else -> "Sign in"
            }
            setOnClickListener {
                val email = emailField.text.toString()
                if (mode != MODE_MY_INFO) {
                    if (email.isBlank()) {
                        emailField.error = "Enter an e-mail"
                        return@setOnClickListener
                    }
                    pinkfongID.signedIn(email)
                }
                setResult(RESULT_OK)
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(emailField)
            addView(submitButton)
        })
    }

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_SIGN_IN = "sign_in"
        const val MODE_SIGN_UP = "sign_up"
        const val MODE_MY_INFO = "my_info"
    }
}
