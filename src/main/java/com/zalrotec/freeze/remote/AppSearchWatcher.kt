/*
 * Debounces search input: each edit cancels the rebuild scheduled by the previous edit on the
 * shared handler and schedules a new one 180 ms later, so the list is refiltered only once typing
 * pauses.
 */
package com.zalrotec.freeze.remote

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class AppSearchWatcher(
    private val searchPending: Ref.ObjectRef<Runnable?>,
    private val searchDebounce: Handler,
    private val visible: ArrayList<Int>,
    private val listLoading: Ref.BooleanRef,
    private val indices: ArrayList<Int>,
    private val packages: Ref.ObjectRef<List<String>>,
    private val labels: Ref.ObjectRef<List<String>>,
    private val loadingHint: TextView,
    private val pickerAdapter: Ref.ObjectRef<RecyclerView.Adapter<PickerVH>?>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Cancels the earlier pending rebuild, so typing "tel" quickly runs one rebuild for "tel"
        // instead of three.
        searchPending.element?.let { searchDebounce.removeCallbacks(it) }
        // A null Editable filters with an empty query.
        val q = s?.toString() ?: ""
        val r =
            Runnable {
                presentAppPickerRebuild(
                    visible, listLoading, indices, packages, labels, loadingHint, pickerAdapter, q
                )
            }
        searchPending.element = r
        searchDebounce.postDelayed(r, 180)
    }
}
