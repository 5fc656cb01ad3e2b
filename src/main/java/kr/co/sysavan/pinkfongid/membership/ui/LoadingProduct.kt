/*
 * Stateless loading placeholder; getDefault returns three instances, all flags left false.
 */
package kr.co.sysavan.pinkfongid.membership.ui

internal class LoadingProduct : DrawableProduct() {

    companion object {

        fun getDefault(): List<LoadingProduct> = listOf(LoadingProduct(), LoadingProduct(), LoadingProduct())
    }
}
