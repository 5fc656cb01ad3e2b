/*
 * Carries one request type and email string to the native result function when it runs.
 */
package kr.co.sysavan.anicommon

internal class MembershipResultRunnable(private val requestType: Int, private val userEmail: String)
  : Runnable {
  override fun run() {
    MembershipProxy.nativeSendMembershipResult(requestType,userEmail)
  }

}
