/*
 * Parallels the market purchase parameters, but the callbacks here receive a Result<List<String>>.
 * Google Subs and NonConsume are created only through their builders, which require an Activity
 * and check for a sku at construction. Amazon takes its values directly and defaults the callback
 * to null.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class PurchaseParams : Params() {
    abstract val callback: (Result<List<String>>.() -> Unit)?
    abstract val sku: String

    abstract class Google : PurchaseParams() {
        abstract val type: String

        interface GoogleInApp

        class Subs private constructor(builder: Builder) : Google() {
            override val type: String = InApp.GoogleType.Subs.value
            val activity: Activity = builder.activity
            override val callback: (Result<List<String>>.() -> Unit)? = builder.callback
            /**
             * The builder's setSku takes a non-null String, so this fails only when setSku was
             * never called.
             */
            override val sku: String = builder.sku ?: error("must be has sku")
            /**
             * Read-only after build(), and null when no previous Google receipt was supplied.
             */
            val oldReceipt = builder.oldReceipt

            /**
             * Each setter returns the builder, so a typical call is
             * Builder(activity).setSku(id).setCallback { }.build().
             */
            class Builder(val activity: Activity) : Params.Builder<Subs.Builder>() {
                var callback: (Result<List<String>>.() -> Unit)? = null
                    private set

                var sku: String? = null
                    private set

                var oldReceipt: OldReceipt.Google? = null
                    private set

                fun setCallback(callback: Result<List<String>>.() -> Unit) = apply {
                    this.callback = callback
                }

                fun setSku(sku: String) = apply {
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
            override val callback: (Result<List<String>>.() -> Unit)? = builder.callback
            override val sku: String = builder.sku ?: error("must be has sku")

            class Builder(val activity: Activity) : Params.Builder<NonConsume.Builder>() {
                var callback: (Result<List<String>>.() -> Unit)? = null
                    private set
                var sku: String? = null
                    private set

                fun setCallback(callback: Result<List<String>>.() -> Unit) = apply {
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
     * This is a plain class rather than a data class, so two instances are equal only when they
     * are the same object.
     */
    class Amazon(
            override val sku: String,
            override val callback: (Result<List<String>>.() -> Unit)? = null
    ) : PurchaseParams()
}
