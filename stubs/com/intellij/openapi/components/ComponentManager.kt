// Stand-in for the IntelliJ Platform's component manager: the services and listeners that the
// META-INF/plugin.xml files on the class path declare, created on first request, one per
// application or project, and disposed with it.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBus
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

open class ComponentManager(private val serviceTag: String) : Disposable {
    val messageBus = MessageBus()

    @Volatile
    var isDisposed = false
        private set

    private val services = LinkedHashMap<Class<*>, Any>()

    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(services.getOrPut(serviceClass) {
            val implementation = pluginXml(serviceTag).firstOrNull {
                serviceClass.name == it.getAttribute("serviceInterface").ifEmpty { it.getAttribute("serviceImplementation") }
            } ?: error("No $serviceTag for ${serviceClass.name} in META-INF/plugin.xml")
            // Only serviceImplementation is read; the platform also honours
            // testServiceImplementation and headlessImplementation, which this stub ignores.
            instantiate(implementation.getAttribute("serviceImplementation"))
        })
    }

    protected fun instantiate(className: String): Any {
        val constructor = Class.forName(className).constructors.first {
            it.parameterCount == 0 || it.parameterCount == 1 && it.parameterTypes[0].isInstance(this)
        }
        return if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)
    }

    override fun dispose() {
        synchronized(services) { services.values.reversed() }.forEach { (it as? Disposable)?.dispose() }
        isDisposed = true
    }

    companion object {
        private val documents by lazy {
            ComponentManager::class.java.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
                url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
            }
        }

        internal fun pluginXml(tag: String): List<Element> = documents.flatMap { document ->
            document.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
        }
    }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
