/*
 * Describes market purchase requests whose callback receives a Result<IAPReceipts>. Google
 * subscriptions and non-consumable items are assembled through builders that take an Activity,
 * while Amazon requests are plain data objects built from a sku and a callback. Each Google
 * variant fixes its type string from InApp.GoogleType and copies the builder's fields when it is
 * constructed. The private constructors leave build() as the only way to create one, and build()
 * throws IllegalStateException if no non-null sku was set.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class MarketPurchaseParams : Params() {
    abstract val callback: (Result<IAPReceipts>.() -> Unit)?
    abstract val sku: String

    abstract class Google : MarketPurchaseParams() {
        abstract val type: String

        /**
         * Marker interface that only NonConsume implements here, so callers can tell in-app items
         * apart from Subs by type.
         */
        interface GoogleInApp

        class Subs private constructor(builder: Builder) : Google() {

            override val type: String = InApp.GoogleType.Subs.value
            val activity: Activity = builder.activity
            override val callback: (Result<IAPReceipts>.() -> Unit)? = builder.callback
            override val sku: String = builder.sku ?: error("must be has sku")
            /**
             * Unlike the other fields this is a var, so the receipt can be replaced after build();
             * it stays null unless setOldReceipt was called.
             */
            var oldReceipt = builder.oldReceipt

            /**
             * The fields have private setters, so they change only through the setters below, each
             * of which returns this builder through apply so the calls can be chained.
             */
            class Builder(val activity: Activity) : Params.Builder<Subs.Builder>() {
                var callback: (Result<IAPReceipts>.() -> Unit)? = null
                    private set
                var sku: String? = null
                    private set
                var oldReceipt: OldReceipt.Google? = null
                    private set

                fun setCallback(callback: Result<IAPReceipts>.() -> Unit) = apply {
                    this.callback = callback
                }


                /**
                 * Accepts null here, but a null sku still makes build() fail.
                 */
                fun setSku(sku: String?) = apply {
                    this.sku = sku
                }

                fun setOldReceipt(oldReceipt: OldReceipt.Google?) = apply {
                    this.oldReceipt = oldReceipt
                }

                override fun build() = Subs(this)
            }
        }

        class NonConsume private constructor(builder: Builder) : Google(), GoogleInApp {
            override val type: String = InApp.GoogleType.InApp.value
            val activity: Activity = builder.activity
            override val callback: (Result<IAPReceipts>.() -> Unit)? = builder.callback
            override val sku: String = builder.sku ?: error("must be has sku")

            class Builder(val activity: Activity) : Params.Builder<NonConsume.Builder>() {
                var callback: (Result<IAPReceipts>.() -> Unit)? = null
                    private set
                var sku: String? = null
                    private set

                fun setCallback(callback: Result<IAPReceipts>.() -> Unit) = apply {
                    this.callback = callback
                }

                fun setSku(sku: String) = apply {
                    this.sku = sku
                }

                override fun build() = NonConsume(this)
            }
        }
    }

    /**
     * Needs no Activity or builder. As a data class it compares sku and callback, and the callback
     * is a lambda, so two instances with separately created callbacks are usually unequal.
     */
    data class Amazon(
            override val sku: String,
            override val callback: (Result<IAPReceipts>.() -> Unit)?
    ) : MarketPurchaseParams()
}
