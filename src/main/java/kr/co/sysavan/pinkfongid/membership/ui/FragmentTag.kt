/*
 * String tags naming the product fragment and the hidden fragment.
 */
package kr.co.sysavan.pinkfongid.membership.ui

const val PRODUCT_FRAGMENT = "product_fragment"

const val HIDDEN_FRAGMENT = "hidden_fragment"
