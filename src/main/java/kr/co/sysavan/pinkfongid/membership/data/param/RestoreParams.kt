/*
 * Holds restore options for each store as a sealed hierarchy, with one subclass per market that
 * can only be made through its nested Builder because the constructors are private. Callers chain
 * setters on the Builder and then call build, which passes the Builder to the private constructor.
 * That constructor copies the Builder's values once, so later setter calls on the same Builder
 * leave an already built object unchanged. The callback is declared on the sealed parent, so code
 * holding any RestoreParams can read it without knowing the market.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class RestoreParams : Params() {
    /**
     * Null when setCallback was never called on the Builder; each subclass fills it from its own
     * Builder.
     */
    abstract val callback: ((Result<IAPReceipts>) -> Unit)?

    class Google private constructor(builder: Builder) : RestoreParams() {
        override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.getCallback()
        val isFullRestore: Boolean = builder.isFullRestore()

        class Builder : Params.Builder<Builder>() {
            private var callback: ((Result<IAPReceipts>) -> Unit)? = null
            // Defaults to false, so a Builder without setFullRestore gives isFullRestore false.
            private var isFullRestore: Boolean = false

            fun setCallback(callback: (Result<IAPReceipts>) -> Unit): Builder {
                this.callback = callback
                return this
            }

            fun setFullRestore(isFullRestore: Boolean): Builder {
                this.isFullRestore = isFullRestore
                return this
            }

            fun getCallback(): ((Result<IAPReceipts>) -> Unit)? = callback

            fun isFullRestore(): Boolean = isFullRestore

            override fun build(): Google {
                return Google(this)
            }
        }
    }

    class Amazon private constructor(builder: Builder) : RestoreParams() {
        override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.getCallback()
        val isReset: Boolean = builder.isReset()

        class Builder : Params.Builder<Builder>() {
            private var callback: ((Result<IAPReceipts>) -> Unit)? = null
            // Defaults to false, so isReset is true only after setReset(true).
            private var isReset: Boolean = false

            fun setCallback(callback: (Result<IAPReceipts>) -> Unit): Builder {
                this.callback = callback
                return this
            }

            fun setReset(isReset: Boolean): Builder {
                this.isReset = isReset
                return this
            }

            fun getCallback(): ((Result<IAPReceipts>) -> Unit)? = callback

            fun isReset(): Boolean = isReset

            override fun build(): Amazon {
                return Amazon(this)
            }
        }
    }
}
