/*
 * Bulk selection flows through the activity's dependency and Smart DNS helpers and the route
 * policy, after which the local DNS, WARP and VPS sets are reloaded from the policy so the rebuilt
 * list shows the stored routes. Existing selections are kept, since packages are only added.
 */
package com.zalrotec.freeze.remote

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

internal class SelectAllAppsAction(
    private val packages: Ref.ObjectRef<List<String>>,
    private val activity: AntiblockActivity,
    private val selected: MutableSet<String>,
    private val installedPackages: Ref.ObjectRef<HashSet<String>?>,
    private val smartDnsServices: MutableSet<String>,
    private val smartDnsUserVps: MutableSet<String>,
    private val dnsPkgs: MutableSet<String>,
    private val warpPkgs: MutableSet<String>,
    private val vpsPkgs: MutableSet<String>,
    private val counter: TextView,
    private val search: EditText,
    private val listLoading: Ref.BooleanRef,
    private val visible: ArrayList<Int>,
    private val indices: ArrayList<Int>,
    private val labels: Ref.ObjectRef<List<String>>,
    private val loadingHint: TextView,
    private val pickerAdapter: Ref.ObjectRef<RecyclerView.Adapter<PickerVH>?>,
) : () -> Unit {
    override fun invoke() {
            // Select every listed app; apps without a Smart DNS service and not on WARP are routed via VPS.
            for (pk in packages.element) selected.add(pk)
            // Runs after the additions and before setSelectedApps, so if it changes selected, that
            // change reaches the service.
            activity.applyVpnAppDependencies(selected, installedPackages.element)
            AntiblockVpnService.setSelectedApps(activity, selected)
            activity.enableDefaultSmartDnsForSelected(selected, smartDnsServices, smartDnsUserVps)
            // Iterates selected, not packages.element, so apps selected earlier but not listed are
            // also checked; warpPackages is re-read for each package.
            for (pk in selected) {
                if (AiSmartDnsPolicy.serviceForPackage(pk) == null &&
                    VpnAppRoutePolicy.warpPackages(activity).contains(pk).not()
                ) {
                    VpnAppRoutePolicy.setVpsEnabled(activity, pk, true)
                }
            }
            // Reloaded after the VPS loop so vpsPkgs includes the packages just enabled.
            dnsPkgs.clear(); dnsPkgs.addAll(VpnAppRoutePolicy.dnsPackages(activity))
            warpPkgs.clear(); warpPkgs.addAll(VpnAppRoutePolicy.warpPackages(activity))
            vpsPkgs.clear(); vpsPkgs.addAll(VpnAppRoutePolicy.vpsPackages(activity))
            counter.text = presentAppPickerCounterLabel(listLoading, packages, selected.size)
            val q = search.text?.toString() ?: ""
            presentAppPickerRebuild(
                visible, listLoading, indices, packages, labels, loadingHint, pickerAdapter, q
            )
            // Only the first Telegram package found gets the hint.
            val tg = packages.element.firstOrNull { activity.isTelegramVpnPackage(it) }
            if (tg != null) activity.offerTelegramLocalSocksHint(tg)
        }
}
