/*
 * Builds the membership module's object graph by hand, picking implementations from two switches:
 * Market.current chooses the Google or Amazon remotes and use cases, and
 * MembershipManager.config.productServer chooses the Pinkfong TV or Interactive product remote and
 * use case. Use cases are built from repositories, which are built from remotes, caches and the
 * shared Api services. Both MembershipManager and Market must be set up before any provider runs,
 * since the switches read them at call time.
 */
package kr.co.sysavan.pinkfongid.membership.injection

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.AmazonMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.GoogleMarketRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon.AmazonMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google.GoogleMembershipRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive.InteractiveProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv.PtvProductRemoteImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemoteImpl
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.domain.amazon.AmazonMembershipUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.amazon.interactive.InteractiveAmazonProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.GoogleMembershipUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.interactive.InteractiveGoogleProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.domain.google.pinkfongtv.PtvGoogleProductUseCaseImpl
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepositoryImpl

/**
 * Keeps no state, so each provider call constructs new instances; nothing is reused between calls.
 */
internal object Injector {

    // region Common

    fun provideStorage(context: Context): Storage {
        // Holds the application context rather than the caller's, so long-lived storage does not
        // keep an Activity alive.
        return PreferenceStorage(context.applicationContext)
    }

    fun provideUserRemote(): UserRemote {
        // The id is read when the remote is built, not on each request.
        return UserRemoteImpl(MembershipManager.getPinkfongId())
    }

    fun provideMembershipRemote(apiService: MembershipApiService): MembershipRemote {
        // Only Google Play and Amazon are handled; any other Market.current throws
        // IllegalStateException.
        return when (Market.current) {
            Market.GOOGLE_PLAY -> GoogleMembershipRemoteImpl(apiService)
            Market.AMAZON -> AmazonMembershipRemoteImpl(apiService)
            else -> throw IllegalStateException("Market not found when initialize membership remote")
        }
    }

    fun provideProductRemote(apiService: ProductApiService): ProductRemote {
        // Any other server type throws IllegalArgumentException with no message, the same rule
        // provideProductUseCase applies.
        return when (MembershipManager.config.productServer) {
            is Config.Server.Pinkfongtv -> PtvProductRemoteImpl(apiService)
            is Config.Server.Interactive -> InteractiveProductRemoteImpl(apiService)
            else -> throw IllegalArgumentException()
        }
    }

    fun provideMarketRemote(): MarketRemote {
        return when (Market.current) {
            // Both market remotes wrap the same Market.INSTANCE.
            Market.GOOGLE_PLAY -> GoogleMarketRemoteImpl(Market.INSTANCE)
            Market.AMAZON -> AmazonMarketRemoteImpl(Market.INSTANCE)
            else -> throw IllegalStateException("Market not found when initialize market remote")
        }
    }

    fun provideMembershipCache(context: Context): MembershipCache {
        // provideStorage runs separately here and in provideProductCache, so the two caches get
        // distinct PreferenceStorage objects.
        return MembershipCacheImpl(storage = provideStorage(context))
    }

    fun provideProductCache(context: Context): ProductCache {
        // Gets the same configured server that provideProductRemote switches on.
        return ProductCacheImpl(
            storage = provideStorage(context),
            server = MembershipManager.config.productServer
        )
    }

    fun provideUserRepository(): UserRepository {
        return UserRepositoryImpl(provideUserRemote())
    }

    fun provideMarketRepository(): MarketRepository {
        return MarketRepositoryImpl(provideMarketRemote())
    }

    fun provideOwnedItemRepository(context: Context): OwnedItemRepository {
        // The membership remote is chosen by market and fed the shared Api.MEMBERSHIP service.
        return OwnedItemRepositoryImpl(
            remote = provideMembershipRemote(Api.MEMBERSHIP),
            cache = provideMembershipCache(context)
        )
    }

    fun provideProductRepository(context: Context): ProductRepository {
        return ProductRepositoryImpl(
            remote = provideProductRemote(Api.PRODUCT),
            cache = provideProductCache(context)
        )
    }

    // endregion

    // region UseCase

    fun provideMembershipUseCase(context: Context): MembershipUseCase {
        // Each branch builds its own fresh repositories, so the owned-item repository here is
        // never the one a product use case gets.
        return when (Market.current) {
            Market.GOOGLE_PLAY -> GoogleMembershipUseCaseImpl(
                ownedItemRepository = provideOwnedItemRepository(context),
                marketRepository = provideMarketRepository(),
                userRepository = provideUserRepository()
            )
            Market.AMAZON -> AmazonMembershipUseCaseImpl(
                ownedItemRepository = provideOwnedItemRepository(context),
                marketRepository = provideMarketRepository(),
                userRepository = provideUserRepository()
            )
            else -> throw IllegalStateException("Market not found when initialize membership usecase")
        }
    }

    fun provideProductUseCase(context: Context): ProductUseCase {
        // The four repositories are built once, before the server check, and shared by whichever
        // use case is chosen. An unsupported server already fails inside provideProductRepository,
        // and an unsupported market inside provideOwnedItemRepository. For example, with an
        // Interactive server and Amazon market, the owned-item repository wraps
        // AmazonMembershipRemoteImpl, the market repository wraps AmazonMarketRemoteImpl, and
        // InteractiveAmazonProductUseCaseImpl is returned.
        val productRepository = provideProductRepository(context)
        val ownedItemRepository = provideOwnedItemRepository(context)
        val marketRepository = provideMarketRepository()
        val userRepository = provideUserRepository()

        return when (MembershipManager.config.productServer) {
            is Config.Server.Pinkfongtv -> {
                when (Market.current) {
                    // On Google Play, the Pinkfong TV use case prices pages through the shared
                    // market repository.
                    Market.GOOGLE_PLAY -> PtvGoogleProductUseCaseImpl(
                        productRepository = productRepository,
                        ownedItemRepository = ownedItemRepository,
                        marketRepository = marketRepository,
                        userRepository = userRepository
                    )
                    else -> TODO()
                }
            }
            is Config.Server.Interactive -> {
                // Interactive supports both markets; any other value throws IllegalStateException,
                // though provideOwnedItemRepository above already throws for such a market.
                when (Market.current) {
                    Market.GOOGLE_PLAY -> InteractiveGoogleProductUseCaseImpl(
                        productRepository = productRepository,
                        ownedItemRepository = ownedItemRepository,
                        marketRepository = marketRepository,
                        userRepository = userRepository
                    )
                    Market.AMAZON -> InteractiveAmazonProductUseCaseImpl(
                        productRepository = productRepository,
                        ownedItemRepository = ownedItemRepository,
                        marketRepository = marketRepository,
                        userRepository = userRepository
                    )
                    else -> throw IllegalStateException("Market not found when initialize product usecase")
                }
            }
            // Any other product server is rejected with IllegalArgumentException, matching
            // provideProductRemote.
            else -> throw IllegalArgumentException()
        }
    }

    // endregion
}
