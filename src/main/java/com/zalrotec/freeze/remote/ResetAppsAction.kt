/*
 * Clears every app selection and local route set, clears the route policy and hands the empty
 * selection to the VPN service, then resets the counter to zero and rebuilds the list under the
 * current search query.
 */
package com.zalrotec.freeze.remote

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

internal class ResetAppsAction(
    private val selected: MutableSet<String>,
    private val smartDnsServices: MutableSet<String>,
    private val dnsPkgs: MutableSet<String>,
    private val warpPkgs: MutableSet<String>,
    private val vpsPkgs: MutableSet<String>,
    private val activity: AntiblockActivity,
    private val counter: TextView,
    private val search: EditText,
    private val listLoading: Ref.BooleanRef,
    private val packages: Ref.ObjectRef<List<String>>,
    private val visible: ArrayList<Int>,
    private val indices: ArrayList<Int>,
    private val labels: Ref.ObjectRef<List<String>>,
    private val loadingHint: TextView,
    private val pickerAdapter: Ref.ObjectRef<RecyclerView.Adapter<PickerVH>?>,
) : () -> Unit {
    override fun invoke() {
        // The in-memory sets are cleared before the service calls, so setSelectedApps receives an
        // empty set.
        selected.clear()
        smartDnsServices.clear()
        dnsPkgs.clear()
        warpPkgs.clear()
        vpsPkgs.clear()
        VpnAppRoutePolicy.clearAll(activity)
        AntiblockVpnService.setSelectedApps(activity, selected)
        // Zero is passed directly, matching selected.size after the clear.
        counter.text = presentAppPickerCounterLabel(listLoading, packages, 0)
        // The current filter is kept, so the list redraws under what the user has typed.
        val q = search.text?.toString() ?: ""
        presentAppPickerRebuild(
            visible, listLoading, indices, packages, labels, loadingHint, pickerAdapter, q
        )
    }
}
