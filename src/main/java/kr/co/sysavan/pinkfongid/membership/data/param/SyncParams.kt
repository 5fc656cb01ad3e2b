/*
 * Holds the callback for a sync request and can only be made through the nested Builder, whose
 * build hands itself to the private constructor. The callback is optional and stays null if
 * setCallback is never called.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result

/**
 * 동기화 파라미터
 * @param callback 콜백
 */
class SyncParams private constructor(builder: Builder) : Params() {
    val callback: ((Result<List<String>>) -> Unit)? = builder.getCallback()

    class Builder : Params.Builder<Builder>() {
        private var callback: ((Result<List<String>>) -> Unit)? = null

        fun setCallback(callback: (Result<List<String>>) -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun getCallback(): ((Result<List<String>>) -> Unit)? = callback

        override fun build(): SyncParams {
            return SyncParams(this)
        }
    }
}
