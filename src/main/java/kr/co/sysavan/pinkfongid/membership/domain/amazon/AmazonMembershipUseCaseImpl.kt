package kr.co.sysavan.pinkfongid.membership.domain.amazon

import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.domain.BaseMembershipUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * Membership use case on the Amazon Appstore; with the store signed out a logged-in user syncs from
 * the server's owned items.
 */
internal class AmazonMembershipUseCaseImpl(
    ownedItemRepository: OwnedItemRepository,
    marketRepository: MarketRepository,
    userRepository: UserRepository
) : BaseMembershipUseCase(ownedItemRepository, marketRepository, userRepository, State.AmazonBillingLoggedOut)
