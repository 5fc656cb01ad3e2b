/*
 * Holds an outcome as Success with data and an optional State, or as Error with a State and an
 * optional exception. asError maps unknown host, HTTP status, socket timeout and any other
 * exception to a State. onSuccess and onFailure return the same result, so calls can chain.
 */
package kr.co.sysavan.pinkfongid.membership.data

import java.net.SocketTimeoutException
import java.net.UnknownHostException

sealed class Result<out T> { // <out> means T used in return value
    companion object {
        fun <T> success(data: T, state: State? = null) = Success(data, state)
        fun error(error: State, e: Exception? = null) = Error(error, e)
        fun asError(e: Exception): Error {
            return when(e) {
                is UnknownHostException -> {
                    error(State.NotConnectedToInternet, e)
                }
                is retrofit2.HttpException -> {
                    try {
                        // The mapped error carries no exception; if mapping throws, the fallback
                        // keeps that new exception rather than the HttpException.
                        error(State.httpCodeAsState(e.code()))
                    }
                    catch (e: Exception) {
                        error(State.UnknownError, e)
                    }
                }
                is SocketTimeoutException -> {
                    error(State.HttpRequestTimeout)
                }
                else -> error(State.UnknownError, e)
            }
        }
    }

    /**
     * Runs action with the data of a Success; returns this result either way.
     */
    inline fun onSuccess(action: (T) -> Unit): Result<T> {
        if (this is Success) action(data)
        return this
    }

    inline fun onFailure(action: (Error) -> Unit): Result<T> {
        if (this is Error) action(this)
        return this
    }

    data class Success<out T>(val data: T, val state: State? = null): Result<T>()

    /**
     * Typed as Result<Nothing>, so through out one Error can stand for a Result of any type.
     */
    data class Error(val error: State, val e: Exception? = null): Result<Nothing>()
}
