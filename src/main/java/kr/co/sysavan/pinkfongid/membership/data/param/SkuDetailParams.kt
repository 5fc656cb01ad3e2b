/*
 * Holds the SKU query for each store as a sealed hierarchy whose subclasses can only be made
 * through their nested Builders. build passes the Builder to the private constructor, which reads
 * its values once. If a required value was never set, the constructor throws
 * IllegalStateException, so build fails instead of returning a partial object. Google needs both a
 * SKU list and a type, Amazon needs only a SKU list, and the callback stays optional in both.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail

/**
 * sku 상세 파라미터
 * @param callback 콜백
 */
sealed class SkuDetailParams : Params() {
    abstract val callback: ((Result<List<SkuDetail>>) -> Unit)?

    /**
     * 구글 마켓일 경우이며, 빌더를 통해서만 생성가능하다
     * @param builder 빌더
     * @param skuList sku (필수)
     * @param type 타입 (필수)
     * @param callback 콜백
     */
    class Google private constructor(builder: Builder) : SkuDetailParams() {
        override val callback: ((Result<List<SkuDetail>>) -> Unit)? = builder.getCallback()
        // Checks only for null, so an empty list passed to setSkuList is accepted; the throw
        // happens only when setSkuList was never called.
        val skuList: List<String> = builder.getSkuList() ?: throw IllegalStateException("must be has sku list")
        // Initialized after skuList, so a Builder missing both values reports the missing SKU list
        // first.
        val type: String = builder.getType() ?: throw IllegalStateException("must be has type")

        class Builder : Params.Builder<Builder>() {
            private var callback: ((Result<List<SkuDetail>>) -> Unit)? = null
            private var skuList: List<String>? = null
            // Stays null until setType is called; build then throws from the constructor.
            private var type: String? = null

            fun setCallback(callback: (Result<List<SkuDetail>>) -> Unit): Builder {
                this.callback = callback
                return this
            }

            fun setSkuList(skuList: List<String>): Builder {
                this.skuList = skuList
                return this
            }

            fun setType(type: String): Builder {
                this.type = type

                return this
            }

            fun getCallback(): ((Result<List<SkuDetail>>) -> Unit)? = callback

            fun getSkuList(): List<String>? = skuList

            fun getType(): String? = type

            override fun build(): Google {
                return Google(this)
            }
        }
    }

    /**
     * 아마존 마켓일 경우이며, 빌더를 통해서만 생성가능하다
     * @param builder 빌더
     * @param skuList sku (필수)
     * @param callback 콜백
     */
    class Amazon private constructor(builder: Builder) : SkuDetailParams() {
        override val callback: ((Result<List<SkuDetail>>) -> Unit)? = builder.getCallback()
        /**
         * Uses the same null-only check as the Google variant; Amazon has no type to require, so a
         * Builder with only a SKU list builds successfully.
         */
        val skuList: List<String> = builder.getSkuList() ?: throw IllegalStateException("must be has sku list")

        class Builder : Params.Builder<Builder>() {
            private var callback: ((Result<List<SkuDetail>>) -> Unit)? = null
            private var skuList: List<String>? = null

            fun setCallback(callback: (Result<List<SkuDetail>>) -> Unit): Builder {
                this.callback = callback
                return this
            }

            fun setSkuList(skuList: List<String>): Builder {
                this.skuList = skuList
                return this
            }

            fun getCallback(): ((Result<List<SkuDetail>>) -> Unit)? = callback

            fun getSkuList(): List<String>? = skuList

            override fun build(): Amazon {
                return Amazon(this)
            }
        }
    }
}
