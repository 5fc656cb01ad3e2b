package kr.co.sysavan.pinkfongid.membership.data.source.remote

import kr.co.sysavan.pinkfongid.membership.data.Result

// Runs the remote call and turns any thrown exception into an error result.
suspend fun <T> loadRemote(block: suspend () -> T): Result<T> = try {
  // Cancellation exceptions are Exceptions too, so a cancelled call also comes back as an error
  // result instead of propagating.
  Result.success(block())
} catch (e: Exception) {
  e.printStackTrace()
  Result.asError(e)
}
