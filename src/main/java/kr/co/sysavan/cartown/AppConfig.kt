package kr.co.sysavan.cartown

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import kr.co.sysavan.SSGameIAP
import kr.co.sysavan.anicommon.Analytics
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.sspatcher.StoreHelper

/**
 * This app's configuration: a Google-market build on the interactive product server.
 */
object AppConfig {
    private const val CMS_ID = "studio.example_cartown_android_googlemarket"
    private const val IAP_PREFIX = "kr.co.sysavan."

    lateinit var IAP_CONFIG: SSGameIAP.Config

    /**
     * Builds IAP_CONFIG, hands Firebase Analytics to Analytics and starts the membership library.
     */
    fun initialize(context: Context) {
        IAP_CONFIG = SSGameIAP.Config(StoreHelper.fromCmsId(CMS_ID), IAP_PREFIX)
        val analytics: Analytics.Companion = Analytics.Companion
        analytics.getInstance().initialized(FirebaseAnalytics.getInstance(context))
        MembershipManager.init(context, Config.newBuilder()
                .setServer(Config.Server.Interactive(false))
                .setMarket(Config.Market.Google)
                .build())
    }
}
