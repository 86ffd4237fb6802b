/*
 * Handles two instance-manager messages chosen by kind. Kind 0 releases one instance by its
 * identifier, and any other kind empties all four of the manager's collections. Both reply with
 * one null element on success, or with an error triple built from the throwable.
 */
package app.channel

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel

class InstanceManagerHandler(@JvmField val manager: InstanceManager, @JvmField val kind: Int) : BasicMessageChannel.MessageHandler<Any?> {

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            0 -> {
                // The identifier arrives as the first list element and must be a Long. A
                // Destroyable instance is destroyed first, then only its strong reference is
                // dropped; the identifier mapping and any weak entry stay.
                val identifier = (message as List<Any?>)[0] as Long
                val result = runCatching {
                    val instance = manager.getInstance(identifier)
                    if (instance is Destroyable) {
                        instance.destroy()
                    }
                    manager.strongInstances.remove(identifier)
                    listOf(null)
                }.getOrElse { ex ->
                    if (ex is ChannelException) {
                        listOf(ex.code, ex.errorMessage, ex.details)
                    } else {
                        listOf(
                            ex::class.java.simpleName,
                            ex.toString(),
                            "Cause: " + ex.cause + ", Stacktrace: " +
                                Log.getStackTraceString(ex)
                        )
                    }
                }
                reply.reply(result)
            }

            else -> {
                val result = runCatching {
                    // Clears every collection, so no identifier or instance survives the reset.
                    manager.identifiers.clear()
                    manager.weakInstances.clear()
                    manager.strongInstances.clear()
                    manager.weakReferenceIds.clear()
                    listOf(null)
                }.getOrElse { ex ->
                    if (ex is ChannelException) {
                        listOf(ex.code, ex.errorMessage, ex.details)
                    } else {
                        listOf(
                            ex::class.java.simpleName,
                            ex.toString(),
                            "Cause: " + ex.cause + ", Stacktrace: " +
                                Log.getStackTraceString(ex)
                        )
                    }
                }
                reply.reply(result)
            }
        }
    }
}
