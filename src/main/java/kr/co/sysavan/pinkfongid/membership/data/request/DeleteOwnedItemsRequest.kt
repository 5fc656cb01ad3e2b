/*
 * Describes a request to delete owned items for one owner, with Google and Amazon variants
 * carrying the same two fields.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

/**
 * 컨텐츠 아이템 삭제를 위한 요청
 */
sealed class DeleteOwnedItemsRequest : Request {
    abstract val rgToken: String?
    abstract val ownerId: Long

    data class Google(override var rgToken: String?, override val ownerId: Long) : DeleteOwnedItemsRequest()
    data class Amazon(override var rgToken: String?, override val ownerId: Long) : DeleteOwnedItemsRequest()
}
