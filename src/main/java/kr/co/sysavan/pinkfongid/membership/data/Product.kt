package kr.co.sysavan.pinkfongid.membership.data

/**
 * Skus from every product's inApp first, then every originalPriceInApp sku; products lacking
 * either are skipped, and duplicates are kept.
 */
fun List<Product>.allSkus(): List<String> {
    if(isEmpty()) return emptyList()

    val mainSkus = mapNotNull { it.inApp?.sku }
    val originalPriceSkus = mapNotNull { it.originalPriceInApp?.sku }
    return mainSkus + originalPriceSkus
}

/**
 * Mutates products in place; a detail already set is never overwritten, so the first matching
 * SkuDetail in items wins.
 */
fun List<Product>?.mergePrice(items: List<SkuDetail>) {
    if(this.isNullOrEmpty() || items.isEmpty()) return
    forEach { product ->
        items.forEach { skuDetail ->
            if(product.inApp?.sku == skuDetail.sku && product.saleDetail == null) {
                product.saleDetail = skuDetail
            }
            else if(product.originalPriceInApp?.sku == skuDetail.sku && product.originalDetail == null) {
                product.originalDetail = skuDetail
            }
        }
    }
}

fun List<Product>?.hasTotalSubs(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingTotalSubsByAnyId
    }
}

fun List<Product>?.hasTotalSubsInOtherId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingTotalSubsByOtherId
    }
}

fun List<Product>?.hasTotalSubsInCurrentId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingTotalSubsByCurrentId
    }
}

fun List<Product.Ptv>?.hasPtvSubs(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingPtvSubsByAnyId
    }
}

fun List<Product.Ptv>?.hasPtvSubsInOtherId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingPtvSubsByOtherId
    }
}

/**
 * True when any item is bound to another id by either a ptv or a total subscription.
 */
fun List<Product.Ptv>?.hasAnySubsInOtherId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingPtvSubsByOtherId ||
        it.isBindingTotalSubsByOtherId
    }
}

fun List<Product.Ptv>?.hasPtvSubsInCurrentId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingPtvSubsByCurrentId
    }
}

fun List<Product.Interactive>?.hasNcItemInOtherId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingNcItemByOtherId
    }
}

/**
 * Matches only the inApp sku, never originalPriceInApp; null for a null or empty list, or when no
 * sku matches.
 */
fun <T: Product> List<T>?.getProduct(sku: String): T? {
    if(this.isNullOrEmpty()) return null
    return firstOrNull {
        it.inApp?.sku == sku
    }
}
