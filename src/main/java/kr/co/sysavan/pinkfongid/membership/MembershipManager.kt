package kr.co.sysavan.pinkfongid.membership

import android.content.Context
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.stubs.store.BillingStore

/**
 * Holds the library's Config, the application id and the sign-in SDK, and starts the library:
 * init must run before anything else of the library is used (the game calls it from
 * AppConfig.initialize).
 */
object MembershipManager {
    lateinit var config: Config
        private set

    /**
     * The host app's application id, the {package_name} of the server calls.
     */
    lateinit var applicationId: String
        private set

    internal lateinit var context: Context
        private set

    private lateinit var pinkfongId: PinkfongID

    /**
     * True when the library runs against the test servers.
     */
    val isTest: Boolean
        get() = ::config.isInitialized && config.productServer.isTest

    fun getPinkfongId(): PinkfongID = pinkfongId

    @JvmStatic
    fun init(context: Context, config: Config) {
        this.context = context.applicationContext
        this.config = config
        applicationId = context.packageName
        pinkfongId = PinkfongID(this.context)
        Api.init(config)
        Market.INSTANCE = StoreMarketManager(BillingStore)
    }
}
