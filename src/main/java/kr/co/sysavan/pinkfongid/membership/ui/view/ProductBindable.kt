/*
 * A single generic binding call that lets parent views pass one bundle to each child.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle

interface ProductBindable {
    fun <T : Product> setProduct(bundle: ProductBundle<T>)
}
