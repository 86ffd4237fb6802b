package errors

import app.channel.ChannelException

/**
 * Hands the outcome of a pigeon message to its result callback. Written in Kotlin because only
 * Kotlin code can build the kotlin.Result such a callback takes.
 */
object ErrorLogger {

    @JvmStatic
    fun createError(code: String, message: String, details: Any?): ChannelException {
        return ChannelException(code, message, details)
    }

    @JvmStatic
    fun deliverFailure(error: ChannelException, callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(error))
    }

    @JvmStatic
    fun deliverError(code: String, message: String, details: Any?, callback: (Result<Unit>) -> Unit) {
        deliverFailure(createError(code, message, details), callback)
    }

    @JvmStatic
    fun deliverSuccess(callback: (Result<Unit>) -> Unit) {
        callback(Result.success(Unit))
    }
}
