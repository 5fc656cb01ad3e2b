package kr.co.sysavan.kidslock

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText

import kr.co.sysavan.pinkfongid.membership.R

import kotlin.random.Random

/**
 * Parental gate: a product of two numbers that an adult works out and a young child cannot. The
 * right answer runs [onSuccess]; a wrong answer, the cancel button or back runs [onFail] and
 * nothing else.
 */
class KidsLock @JvmOverloads constructor(
    private val context: Context,
    private val onSuccess: () -> Unit,
    private val onFail: (() -> Unit)? = null
) {
    private val first = Random.nextInt(11, 20)
    private val second = Random.nextInt(3, 10)

    fun show() {
        val answerView = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.kidslock_title)
            .setMessage(context.getString(R.string.kidslock_question, first, second))
            .setView(answerView)
            .setPositiveButton(R.string.membership_confirm) { _, _ ->
                if (answerView.text.toString().trim() == (first * second).toString()) onSuccess() else onFail?.invoke()
            }
            .setNegativeButton(R.string.membership_cancel) { _, _ -> onFail?.invoke() }
            .setOnCancelListener { onFail?.invoke() }
            .show()
    }
}
