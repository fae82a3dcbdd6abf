/*
 * Stores each delivered package and label list as pending and, once firstFrameDone is set, posts a
 * flush to the sheet's message queue that applies them to the picker. Before that flag is set the
 * lists are only stored and wait for a later flush.
 */
package com.zalrotec.freeze.remote

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

internal class DeliverAppListAction(
    private val pendingPk: Ref.ObjectRef<List<String>?>,
    private val pendingLb: Ref.ObjectRef<List<String>?>,
    private val firstFrameDone: Ref.BooleanRef,
    private val sheet: LinearLayout,
    private val activity: AntiblockActivity,
    private val packages: Ref.ObjectRef<List<String>>,
    private val labels: Ref.ObjectRef<List<String>>,
    private val installedPackages: Ref.ObjectRef<HashSet<String>?>,
    private val listLoading: Ref.BooleanRef,
    private val counter: TextView,
    private val selected: Set<String>,
    private val search: EditText,
    private val indices: ArrayList<Int>,
    private val editedMap: Map<String, Long>,
    private val providerButton: Button,
    private val doneBtn: Button,
    private val controlRow: LinearLayout,
    private val visible: ArrayList<Int>,
    private val loadingHint: TextView,
    private val pickerAdapter: Ref.ObjectRef<RecyclerView.Adapter<PickerVH>?>,
) : (List<String>, List<String>) -> Unit {
    override fun invoke(pk: List<String>, lb: List<String>) {
            // Stored even when a flush is posted, since the flush receives only these references;
            // a second delivery before the post runs overwrites the first.
            pendingPk.element = pk
            pendingLb.element = lb
            if (firstFrameDone.element) {
                // The flush runs later on the sheet's queue, not inside this call.
                sheet.post {
                    presentAppPickerFlushPendingList(
                        pendingPk, pendingLb, activity, packages, labels, installedPackages,
                        listLoading, counter, selected, search, indices, editedMap,
                        providerButton, doneBtn, controlRow, visible, loadingHint, pickerAdapter
                    )
                }
            }
        }
}
