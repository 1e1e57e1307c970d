/*
 * Answers two questions about the widget types recorded in ActiveWidgetsTypePreference: whether
 * any widget or notification is active at all, and whether any of four specific 4x3 widget classes
 * is active.
 */
package ru.privara.privara.ui.widgets

import android.content.Context

import kotlin.jvm.JvmStatic

import ru.privara.privara.PreferencesManager
import ru.privara.privara.ui.widgets.preference.ActiveWidgetsTypePreference

object WidgetUtils {
    @JvmStatic
    fun haveActiveWidgets(context: Context): Boolean {
        // An enabled status bar notification counts as an active widget too
        return !ActiveWidgetsTypePreference.getPref(context)
            .activeWidgetTypes.isEmpty() ||
                PreferencesManager.getInstance().isEnableStatusBarNotification
    }

    @JvmStatic
    fun haveWidgetsWithClock(context: Context): Boolean {
        return ActiveWidgetsTypePreference.getPref(context)
            .activeWidgetTypes.any {
                // Stored entries are compared with fully qualified class names, so they match only
                // if they were saved as Class.name strings.
                it == PrivaraWidget4x3::class.java.name ||
                it == PrivaraWidget4x3Resizable::class.java.name ||
                it == PrivaraWidget4x3Ext::class.java.name ||
                it == PrivaraWidget4x3ExtResizable::class.java.name
            }
    }
}
