package kr.co.sysavan.pinkfongid.membership.ui.interactive

import kr.co.sysavan.pinkfongid.membership.data.Product

/**
 * Orders the product cards by their display order, smallest first.
 */
internal class HandleProductComparator : Comparator<Product.Interactive> {
    /**
     * Equal orders compare as 0, so a stable sort keeps their list order.
     */
    override fun compare(o1: Product.Interactive, o2: Product.Interactive): Int = o1.order.compareTo(o2.order)
}
