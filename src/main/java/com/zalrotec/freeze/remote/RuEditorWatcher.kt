/*
 * Text watcher that rebuilds the domain list editor after every change by passing its list view,
 * counter, domain list, search field and activity to showRuEditorRebuild. The before-change and
 * on-change callbacks do nothing, so a rebuild happens exactly once per edit.
 */
package com.zalrotec.freeze.remote

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class RuEditorWatcher(private val list: LinearLayout, private val counter: TextView, private val domains: MutableList<String>, private val search: EditText, private val activity: AntiblockActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) = showRuEditorRebuild(list, counter, domains, search, activity)
}
