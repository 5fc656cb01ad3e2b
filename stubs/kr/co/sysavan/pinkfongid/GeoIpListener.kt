/*
 * STAND-IN: the sign-in SDK's geo-IP lookup listener and result (the country comes from the device
 * locale here).
 */
package kr.co.sysavan.pinkfongid

interface GeoIpListener {
    fun onResult(result: GeoIpResult)
}

class GeoIpResult(val countryCode: String?, val isSuccess: Boolean)
