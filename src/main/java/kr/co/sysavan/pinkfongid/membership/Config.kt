package kr.co.sysavan.pinkfongid.membership

/**
 * Config can only be created through Builder. Both a server and a market must be set, or build
 * throws IllegalArgumentException.
 */
class Config private constructor(builder: Builder) {
    sealed class Server {
        abstract val isTest: Boolean
        abstract val timeout: Long
        abstract val retry: Int
        abstract val url: String

        data class Membership(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ) :
            Server() {
            override val url: String

            private companion object {
                internal const val LIVE_URL = "https://membership.pinkfong.com"
                internal const val TEST_URL = "https://membership-test.pinkfong.com"
            }

            init {
                // The URL is fixed at construction from isTest alone. Changing timeout or retry
                // through copy still recomputes it from the same flag.
                url = if (isTest) TEST_URL else LIVE_URL
            }
        }

        data class Interactive(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ) :
            Server() {
            override val url: String

            private companion object {
                internal const val LIVE_URL = "https://interactive.pinkfong.com"
                internal const val TEST_URL = "https://interactive-test.pinkfong.com"
            }

            init {
                url = if (isTest) TEST_URL else LIVE_URL
            }
        }

        data class Pinkfongtv(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ) :
            Server() {
            override val url: String

            private companion object {
                internal const val LIVE_URL = "https://ptv.pinkfong.com"
                internal const val TEST_URL = "https://ptv-test.pinkfong.com"
            }

            init {
                url = if (isTest) TEST_URL else LIVE_URL
            }
        }
    }

    sealed class Market {
        object Google : Market()
        /**
         * isSandbox is stored for Amazon only. Google carries no test flag.
         */
        data class Amazon(val isSandbox: Boolean) : Market()
    }

    internal val isScreenVertical: Boolean
    internal val market: Market
    internal val productServer: Server
    internal val membershipServer: Server.Membership

    companion object {
        internal const val DEFAULT_RETRY = 1
        internal const val DEFAULT_TIMEOUT_MILLIS = 10000L

        /**
         * These are mutable process-wide values that start at the defaults (10000 ms, 1 retry) and
         * are replaced on every Config build.
         */
        var timeout = DEFAULT_TIMEOUT_MILLIS
        var retry = DEFAULT_RETRY

        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder {
        var market: Market? = null
            private set
        var server: Server? = null
            private set
        var isScreenVertical = false
            private set

        fun setServer(server: Server): Builder {
            this.server = server
            return this
        }

        fun setMarket(market: Market): Builder {
            this.market = market
            return this
        }

        /**
         * There is no way to reset this to false. A builder that has called this always yields a
         * vertical Config.
         */
        fun setScreenVertical(): Builder {
            isScreenVertical = true
            return this
        }

        fun build(): Config {
            return Config(this)
        }
    }

    init {
        // A missing server fails here with IllegalArgumentException before the membership server
        // is derived from it. A missing market is only checked afterwards.
        productServer = builder.server ?: throw IllegalArgumentException()
        // The membership server follows the product server's test mode, timeout and retry
        membershipServer =
            Server.Membership(
                productServer.isTest,
                timeout = productServer.timeout,
                retry = productServer.retry
            )
        market = builder.market ?: throw IllegalArgumentException()
        // Each build overwrites the shared companion timeout and retry, so the most recently built
        // Config wins for every reader of these fields.
        timeout = productServer.timeout
        retry = productServer.retry
        isScreenVertical = builder.isScreenVertical
    }
}
