/*
 * Gives LanguageServerSupport implementations a common identity. The string id is wrapped once.
 * The plugin descriptor is read from the class loader. Equality depends on the support id alone.
 */
package dev.j_a.ide.lsp.api

import com.intellij.ide.plugins.cl.PluginAwareClassLoader
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginDescriptor
import dev.j_a.ide.lsp.lifecycle.LifecycleService
import kotlinx.coroutines.CoroutineScope
import javax.swing.Icon

abstract class BaseLanguageServerSupport @JvmOverloads constructor(
    id: String,
    override val displayName: String,
    override val serverTypeIcon: Icon? = null
) : LanguageServerSupport {

    override val id: LanguageServerSupportId = LanguageServerSupportId.of(id)
    override val logger: Logger = Logger.getInstance(javaClass)

    /**
     * This is worked out again on every access. It fails with an error when the class was not
     * loaded by a PluginAwareClassLoader, or when that loader has no descriptor.
     */
    override val pluginDescriptor: PluginDescriptor
        get() = (javaClass.classLoader as? PluginAwareClassLoader)?.pluginDescriptor
            ?: error("Unable to find plugin ID by classloader of ${javaClass.name}")

    override val pluginScope: CoroutineScope by lazy {
        LifecycleService.applicationScope()
    }

    /**
     * This matches any LanguageServerSupport with an equal id, whatever its class, and hashCode
     * likewise uses only the id.
     */
    override fun equals(other: Any?): Boolean =
        other != null && (other === this || other is LanguageServerSupport && id == other.id)

    override fun hashCode(): Int = 32 * id.hashCode()

    override fun toString(): String = "LanguageServerSupport $id, ${javaClass.name}"
}
