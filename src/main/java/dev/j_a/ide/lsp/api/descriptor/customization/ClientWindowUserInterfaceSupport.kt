/*
 * Decides how language server messages reach the user: which notification group carries them and
 * whether they are shown or suppressed. The base class returns the same balloon group for every
 * group type and always shows messages.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.ide.plugins.cl.PluginAwareClassLoader
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import org.eclipse.lsp4j.MessageParams

/** Class for customizing how language server messages are shown to the user. */
open class ClientWindowUserInterfaceSupport {
  /**
   * Created once per instance on first use. The plugin id comes from the class loader when it is
   * plugin-aware; otherwise it is null.
   */
  open val genericNotificationGroup: NotificationGroup by
      lazy {
        NotificationGroup(
            UniquePluginId.create("LSP"),
            NotificationDisplayType.BALLOON,
            true,
            null,
            null,
            LanguageServerMessageBundle.i18n("notification.server.title"),
            (this::class.java.classLoader as? PluginAwareClassLoader)?.pluginId)
      }

  open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup {
    return genericNotificationGroup
  }

  /**
   * The base version ignores messageParams, so no message is ever Suppressed unless a subclass
   * overrides this.
   */
  open fun getMessageType(messageParams: MessageParams): MessageDisplayType {
    return MessageDisplayType.Notification
  }

  object Default : ClientWindowUserInterfaceSupport()

  enum class LanguageServerMessageGroupType {
    ShowMessage,
    RenameError,
    GenericError,
    Unknown,
  }

  enum class MessageDisplayType {
    Notification,
    Suppressed,
  }
}
