/*
 * Caches the product page as Gson JSON, choosing the key and the ProductPage subtype from the
 * server given at construction, and keeps a pre-live flag as a plain boolean. Pinkfongtv has its
 * own key; every other server uses the interactive key.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage

internal class ProductCacheImpl(
    private val storage: Storage,
    private val server: Config.Server
) : ProductCache {

    override var page: ProductPage?
        get() {
            val key = when (server) {
                is Config.Server.Pinkfongtv -> ProductCache.PTV_PRODUCT_PAGE
                else -> ProductCache.INTERACTIVE_PRODUCT_PAGE
            }

            val itemString = storage.getString(key, null)
            if (itemString != null) {
                // The target type follows the server so the JSON is read back as the matching
                // subtype; servers other than these two throw here.
                val type = when (server) {
                    is Config.Server.Pinkfongtv -> TypeToken.getParameterized(
                        ProductPage.Ptv::class.java
                    ).type
                    is Config.Server.Interactive -> TypeToken.getParameterized(
                        ProductPage.Interactive::class.java
                    ).type
                    else -> throw IllegalArgumentException()
                }

                return try {
                    gson.fromJson(itemString, type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Erases the unparsable page so later reads return null instead of failing
                    // again.
                    storage.setString(key, null)
                    null
                }
            }

            return null
        }
        set(value) {
            // Same key choice as the getter, so a page saved for a server is read back for it.
            val key = when (server) {
                is Config.Server.Pinkfongtv -> ProductCache.PTV_PRODUCT_PAGE
                else -> ProductCache.INTERACTIVE_PRODUCT_PAGE
            }

            storage.setString(key, gson.toJson(value))
        }

    override var isPreLive: Boolean
        get() = storage.getBoolean(ProductCache.PRE_LIVE_MODE, false)
        set(value) {
            storage.setBoolean(ProductCache.PRE_LIVE_MODE, value)
        }


    /**
     * Only the page is reset; isPreLive keeps its stored value.
     */
    override fun clear() {
        page = null
    }

    private val gson: Gson = Gson()
}
