/*
 * Walks an activity's view tree depth-first from the window's decor view and picks views by their
 * shown text, hint or text prefix, so tests can act on code-built screens that have no ids. Every
 * lookup rescans the whole tree, so it also sees views added since the last call.
 */
package com.zalrotec.freeze.remote

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

/** Finds the screens' code-built views by what they show. */
object Ui {
    fun all(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else listOf(root)

    fun views(a: Activity): List<View> = all(a.window.decorView)

    /**
     * first throws NoSuchElementException when no shown TextView has exactly this text, and click
     * fails the same way.
     */
    fun text(a: Activity, text: String): TextView =
        views(a).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }

    fun startingWith(a: Activity, prefix: String): TextView? =
        views(a).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString().startsWith(prefix) }

    /** The main screen's VPN switch. */
    fun vpnSwitch(a: Activity): androidx.appcompat.widget.SwitchCompat =
        views(a).filterIsInstance<androidx.appcompat.widget.SwitchCompat>().first { it.text == "VPN" }

    fun field(a: Activity, hint: String): EditText =
        views(a).filterIsInstance<EditText>().first { it.isShown && it.hint?.toString() == hint }

    fun click(a: Activity, text: String) {
        text(a, text).performClick()
    }
}
