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

    /**
     * Hands on the reply of a pigeon message sent on channelName: a list of more than one element
     * is the error triple, a shorter list is success, and anything else means Dart was not reached.
     */
    @JvmStatic
    fun deliverReply(reply: Any?, channelName: String, callback: (Result<Unit>) -> Unit) {
        if (reply !is List<*>) {
            deliverError("channel-error", "Unable to establish connection on channel: '$channelName'.", "", callback)
        } else if (reply.size > 1) {
            deliverFailure(ChannelException(reply[0] as String, reply[1] as String, reply[2]), callback)
        } else {
            callback(Result.success(Unit))
        }
    }
}
