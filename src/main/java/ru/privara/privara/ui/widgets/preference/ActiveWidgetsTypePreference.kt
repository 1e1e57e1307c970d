/*
 * Keeps the set of active widget type strings in a private SharedPreferences file under one key.
 * Adding and removing copy the current set, change the copy, write it back with commit, and return
 * the new size.
 */
package ru.privara.privara.ui.widgets.preference

import android.content.Context
import android.content.SharedPreferences

import kotlin.jvm.JvmStatic

class ActiveWidgetsTypePreference private constructor(private val context: Context) {
    private val sharedPref: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun addWidgetTypeAndGetCount(widgetType: String): Int {
        // The set returned by getStringSet must not be changed in place, so it is copied first.
        // Adding a type that is already present leaves the count as it was: {A} plus A stays at 1.
        val widgets = HashSet(activeWidgetTypes)
        widgets.add(widgetType)
        sharedPref
            .edit()
            .putStringSet(PREF_KEY, widgets.toSet())
            .commit()

        // commit writes synchronously, so count already reflects the new set.
        return count
    }

    @Synchronized
    fun removeWidgetTypeAndGetCount(widgetType: String): Int {
        val widgets = HashSet(activeWidgetTypes)
        widgets.remove(widgetType)
        sharedPref
            .edit()
            .putStringSet(PREF_KEY, widgets.toSet())
            .commit()
        return count
    }

    @get: Synchronized
    val activeWidgetTypes: Set<String>
        get() {
            return sharedPref.getStringSet(PREF_KEY, setOf()) ?: setOf()
        }

    @get: Synchronized
    val count: Int
        get() {
            return activeWidgetTypes.size
        }

    companion object {
        private const val PREF_NAME = "ACTIVE_WIDGETS_PREF_NAME"
        private const val PREF_KEY = "ACTIVE_WIDGETS_PREF_KEY"

        @JvmStatic
        fun getPref(context: Context) = ActiveWidgetsTypePreference(context)
    }
}
