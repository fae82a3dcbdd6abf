/*
 * Defers the app picker's chrome-drawn step until the sheet is about to draw its first frame, then
 * hands everything to presentAppPickerMarkChromeDrawn. The Ref wrappers carry the picker's shared
 * mutable state, including pending and loaded package and label lists, the installed set, loading
 * and first-frame flags and the adapter. The activity method can therefore read and replace these
 * values, and every holder of the same Ref sees the change.
 */
package com.zalrotec.freeze.remote

import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class PickerPreDrawListener(
    private val sheet: LinearLayout,
    private val firstFrameDone: Ref.BooleanRef,
    private val pendingPk: Ref.ObjectRef<List<String>?>,
    private val pendingLb: Ref.ObjectRef<List<String>?>,
    private val activity: AntiblockActivity,
    private val packages: Ref.ObjectRef<List<String>>,
    private val labels: Ref.ObjectRef<List<String>>,
    private val installedPackages: Ref.ObjectRef<HashSet<String>?>,
    private val listLoading: Ref.BooleanRef,
    private val counter: TextView,
    private val selected: MutableSet<String>,
    private val search: EditText,
    private val indices: ArrayList<Int>,
    private val editedMap: Map<String, Long>,
    private val providerButton: Button,
    private val doneBtn: Button,
    private val controlRow: LinearLayout,
    private val visible: ArrayList<Int>,
    private val loadingHint: TextView,
    private val pickerAdapter: Ref.ObjectRef<RecyclerView.Adapter<PickerVH>?>
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed before forwarding so later pre-draw passes do not run the chrome-drawn step
        // again.
        sheet.viewTreeObserver.removeOnPreDrawListener(this)
        activity.presentAppPickerMarkChromeDrawn(firstFrameDone, sheet, pendingPk, pendingLb,
            packages, labels, installedPackages, listLoading, counter, selected, search, indices,
            editedMap, providerButton, doneBtn, controlRow, visible, loadingHint, pickerAdapter)
        // Returning true lets the current frame draw rather than being cancelled.
        return true
    }
}
