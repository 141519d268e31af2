// Stand-in for the IntelliJ Platform's message bus: topics keyed by their listener interface,
// delivered synchronously to every subscriber.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(@Suppress("UNUSED_PARAMETER") displayName: String, val listenerClass: Class<L>)

class MessageBus {
    private val subscribers = ConcurrentHashMap<Class<*>, CopyOnWriteArrayList<Any>>()

    internal fun subscribe(listenerClass: Class<*>, handler: Any) {
        subscribers.computeIfAbsent(listenerClass) { CopyOnWriteArrayList() }.add(handler)
    }

    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            subscribers[topic.listenerClass]?.forEach {
                try {
                    method.invoke(it, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.cause ?: e
                }
            }
            null
        })

    fun connect(): MessageBusConnection = MessageBusConnection(this)
}

/**
 * There is no disconnect here, unlike the platform's connection, so a subscription lasts as long
 * as its bus.
 */
class MessageBusConnection(private val bus: MessageBus) {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.subscribe(topic.listenerClass, handler)
}
