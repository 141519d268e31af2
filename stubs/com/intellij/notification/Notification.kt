// Stand-in for the IntelliJ Platform's notifications: a notification is published on the
// project's message bus under Notifications.TOPIC.
package com.intellij.notification

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import javax.swing.Icon

enum class NotificationDisplayType { BALLOON }

enum class NotificationType { INFORMATION, WARNING, ERROR }

/**
 * Only displayId is kept; the display type, log flag, tool window, icon, title and plugin id are
 * ignored, unlike the platform.
 */
@Suppress("UNUSED_PARAMETER")
class NotificationGroup(
    val displayId: String,
    displayType: NotificationDisplayType,
    isLogByDefault: Boolean,
    toolWindowId: String?,
    icon: Icon?,
    title: String?,
    pluginId: PluginId?,
) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project) = project.messageBus.syncPublisher(Notifications.TOPIC).notify(this)
}

interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField
        val TOPIC = Topic("Notifications", Notifications::class.java)
    }
}
