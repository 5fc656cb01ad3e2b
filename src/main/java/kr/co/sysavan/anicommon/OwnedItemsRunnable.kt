/*
 * Carries one request type and item id list to the native owned-items function when it runs.
 */
package kr.co.sysavan.anicommon

internal class OwnedItemsRunnable(private val requestType: Int, private val items: ArrayList<String>)
  : Runnable {

  override fun run() {
    MembershipProxy.nativeSendOwnedItems(requestType, items)
  }
}
