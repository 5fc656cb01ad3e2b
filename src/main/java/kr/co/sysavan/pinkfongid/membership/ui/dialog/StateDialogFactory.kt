/*
 * Turns a request State into feedback for the user: an AlertDialog for most states, or only a
 * toast for UnknownError. Callers pass a Params holding a context, the state and an optional
 * callback, and the dialog buttons report the user's choice back through it as a Case. Every
 * dialog is non-cancelable, so it closes only through one of its buttons.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context

import androidx.appcompat.app.AlertDialog

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.State.*
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

internal object StateDialogFactory : DialogFactory<StateDialogFactory.Params> {
    /**
     * Confirm comes from the single-button notices; Cancel and Retry come from the two-button
     * error dialogs.
     */
    internal enum class Case {
        Confirm,
        Cancel,
        Retry
    }

    internal data class Params(
        val context: Context,
        val state: State,
        val callback: ((Case) -> Unit)? = null
    ) : DialogFactory.Params

    override fun show(params: Params) {
        // In test mode the state name is toasted before the normal handling, not in place of it.
        if ( MembershipManager.isTest )  toast(params.context, "${params.state}")
        when (params.state) {
            // These four states share the server-error dialog, which offers Retry.
            HttpBadRequest,
            HttpRequestUnauthorized,
            HttpRequestTimeout,
            ServerError -> createServerErrorDialog(params)
            NotConnectedToInternet -> createUnknownHostDialog(params)
            RetryOver -> createRetryOverDialog(params)
            // UnknownError shows no dialog, so the callback is never invoked for it. In test mode
            // the toast shows the state instead of the localized message.
            UnknownError -> toast(params.context, if ( MembershipManager.isTest ) "State dialog error. ${params.state}" else getString(params.context, R.string.membership_http_server_error))
            else -> createEtcErrorDialog(params)
        }
    }

    // 잘못된 요청
    private fun createServerErrorDialog(params: Params) {
        // If the callback is null, either button just dismisses the dialog.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_server_error)
            .setNegativeButton(
                R.string.membership_close
            ) { _, _ -> params.callback?.invoke(Case.Cancel) }
            .setPositiveButton(R.string.membership_retry) { _, _ -> params.callback?.invoke(Case.Retry) }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // 인터넷 연결 안됨
    private fun createUnknownHostDialog(params: Params) {
        // With only a Confirm button, a caller can't choose Retry from this dialog.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_host)
            .setNegativeButton(
                R.string.membership_confirm
            ) { _, _ -> params.callback?.invoke(Case.Confirm) }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // 재시도 초과한 경우
    private fun createRetryOverDialog(params: Params) {
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_retry_over)
            .setNegativeButton(
                R.string.membership_confirm
            ) { _, _ -> params.callback?.invoke(Case.Confirm) }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }

    // 예외 상황
    private fun createEtcErrorDialog(params: Params) {
        // Covers every state not matched above, with the same Close/Retry pair as the server-error
        // dialog but a different message.
        AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_error)
            .setNegativeButton(
                R.string.membership_close
            ) { _, _ -> params.callback?.invoke(Case.Cancel) }
            .setPositiveButton(R.string.membership_retry) { _, _ -> params.callback?.invoke(Case.Retry) }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }
}
