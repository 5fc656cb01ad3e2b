package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity

/**
 * Login 시의 요청 객체
 */
data class LoginRequest(val activity: Activity, val requestCode: Int) : Request
