/*
 * Forwards a geo-IP lookup's country code to native code as a CHECK_GEOIP result, sending an empty
 * string when the lookup fails.
 */
package kr.co.sysavan.anicommon

import kr.co.sysavan.pinkfongid.GeoIpListener
import kr.co.sysavan.pinkfongid.GeoIpResult

internal object CountryCodeListener: GeoIpListener {

  override fun onResult(result: GeoIpResult) {
    // A successful result with no country code is reported as "unknown".
    val geoip = result.countryCode ?: "unknown"
    MembershipProxy.sendMembershipResult(MembershipProxy.RequestType.CHECK_GEOIP.ordinal, if (result.isSuccess) geoip else "")
  }

}
