/*
 * Shows a scrollable app list in which the user picks apps to send through the VPN and, per app,
 * turns DNS or VPS routing on or off. Each row is built in code and bound through the `visible`
 * list to a package, its label and its state. The checkbox and the two badge buttons change sets
 * that the caller also holds, store the change through `VpnAppRoutePolicy` or
 * `AntiblockVpnService`, and then call `presentAppPickerMarkEdited` so the row and the list are
 * refreshed.
 */
package com.zalrotec.freeze.remote

import android.content.pm.PackageManager
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/**
 * The `Ref` wrappers let the caller swap lists, flags and the provider id after the adapter is
 * built, and each bind reads the current `.element`. The mutable sets are the caller's own
 * objects, so every change made here is seen outside.
 */
class AppPickerAdapter internal constructor(
    private val listLoading: Ref.BooleanRef,
    private val visible: ArrayList<Int>,
    private val activity: AntiblockActivity,
    private val packages: Ref.ObjectRef<List<String>>,
    private val labels: Ref.ObjectRef<List<String>>,
    private val selected: MutableSet<String>,
    private val pm: PackageManager,
    private val dnsPkgs: MutableSet<String>,
    private val vpsPkgs: MutableSet<String>,
    private val warpPkgs: MutableSet<String>,
    private val smartDnsUserVps: MutableSet<String>,
    private val smartDnsProviderId: Ref.ObjectRef<String>,
    private val smartDnsServices: MutableSet<String>,
    private val editedMap: MutableMap<String, Long>,
    private val search: EditText,
    private val indices: ArrayList<Int>,
    private val pickerAdapter: Ref.ObjectRef<RecyclerView.Adapter<PickerVH>?>,
    private val recycler: RecyclerView,
    private val loadingHint: TextView,
    private val internalCheckboxUpdate: Ref.BooleanRef,
    private val installedPackages: Ref.ObjectRef<HashSet<String>?>,
    private val counter: TextView,
) : RecyclerView.Adapter<PickerVH>() {
        /**
         * Reports zero rows while loading, so nothing is bound against lists that are only partly
         * filled.
         */
        override fun getItemCount() = if (listLoading.element) 0 else visible.size

        /**
         * Each row holds an icon, a three-line text column, the DNS badge, the VPS badge and a
         * checkbox. `PickerVH` takes these views in that same order.
         */
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): PickerVH {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(activity.dp(10), activity.dp(9), activity.dp(8), activity.dp(9))
                // The row is a direct child of the RecyclerView, so it needs
                // `RecyclerView.LayoutParams`; the bottom margin spaces the rows apart.
                layoutParams = RecyclerView.LayoutParams(activity.MW, activity.WC).apply { bottomMargin = activity.dp(6) }
            }
            val icon = ImageView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)).apply { marginEnd = activity.dp(12) }
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.TRANSPARENT)
                // A generic icon shows until `presentAppPickerBindIcon` sets the real one during
                // bind.
                setImageResource(android.R.drawable.sym_def_app_icon)
            }
            val name = activity.tv("", 14f, activity.TXT, false)
            val pkgLine = activity.tv("", 10f, activity.TXT2).apply { setPadding(0, activity.dp(1), 0, 0) }
            val routeLine = activity.tv("", 10f, activity.TXT2).apply { setPadding(0, activity.dp(2), 0, 0) }
            val text = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 makes the text column fill whatever space the icon,
                // badges and checkbox leave.
                layoutParams = LinearLayout.LayoutParams(0, activity.WC, 1f)
                addView(name)
                addView(pkgLine)
                addView(routeLine)
            }
            val dnsBtn = presentAppPickerMakeBadgeBtn(activity)
            val vpsBtn = presentAppPickerMakeBadgeBtn(activity)
            val cb = CheckBox(activity).apply {
                layoutParams = LinearLayout.LayoutParams(activity.WC, activity.WC)
            }
            row.addView(icon); row.addView(text); row.addView(dnsBtn); row.addView(vpsBtn); row.addView(cb)
            return PickerVH(row, icon, name, pkgLine, routeLine, dnsBtn, vpsBtn, cb)
        }

        /**
         * A position is turned into a package in two steps: position to `visible[position]`, then
         * that value to an index into `packages`.
         */
        override fun onBindViewHolder(h: PickerVH, position: Int) {
            // If `visible` and `packages` are out of step, these guards return early and the
            // recycled row keeps its old content.
            val pi = visible.getOrNull(position) ?: return
            if (pi !in packages.element.indices) return
            val pkg = packages.element[pi]
            // Uses the package name when `labels` is shorter than `packages`.
            val label = labels.element.getOrNull(pi) ?: pkg
            val checked = pkg in selected

            h.row.background = presentAppPickerRowBg(activity, checked)
            h.name.text = label
            h.name.setTextColor(if (checked) activity.GREEN else activity.TXT)
            h.name.paint.isFakeBoldText = checked
            h.pkgLine.text = pkg
            presentAppPickerBindIcon(pm, activity, h.icon, pkg)
            presentAppPickerPaintRoute(dnsPkgs, vpsPkgs, selected, warpPkgs, activity, h, pkg)

            // The listeners are set again on every bind, so each closure holds this row's own
            // `pkg` and `label`.
            h.dnsBtn.setOnClickListener {
                // Badge taps do nothing for apps that are not selected.
                if (pkg !in selected) return@setOnClickListener
                val smartService = AiSmartDnsPolicy.serviceForPackage(pkg)
                val enable = pkg !in dnsPkgs
                // The local DNS set follows the result that comes back, not the request. If
                // enabling returns false, the package is removed from `dnsPkgs`.
                val enabled = VpnAppRoutePolicy.setDnsEnabled(activity, pkg, enable)
                if (enabled) {
                    dnsPkgs += pkg
                    // Turning DNS on moves the app's smart service from the user's VPS set into
                    // `smartDnsServices`, and turning it off moves it back. A later re-check of
                    // the app reads that set to decide how to route it.
                    smartService?.let {
                        smartDnsServices += it
                        smartDnsUserVps -= it
                    }
                } else {
                    dnsPkgs -= pkg
                    smartService?.let {
                        smartDnsServices -= it
                        smartDnsUserVps += it
                    }
                }
                // The user's VPS set is saved in both branches.
                activity.persistSmartDnsUserVps(smartDnsUserVps)
                presentAppPickerMarkEdited(activity, editedMap, search, visible, indices, pickerAdapter, recycler, packages, labels, selected, listLoading, loadingHint, pkg)
                Toast.makeText(
                    activity,
                    VpnAppRoutePolicy.toastDns(label, enabled, AiSmartDnsPolicy.providerDisplayName(smartDnsProviderId.element)),
                    Toast.LENGTH_SHORT,
                ).show()
            }

            h.vpsBtn.setOnClickListener {
                if (pkg !in selected) return@setOnClickListener
                val enable = pkg !in vpsPkgs
                VpnAppRoutePolicy.setVpsEnabled(activity, pkg, enable)
                // Both the VPS set and the warp set are reloaded from the stored policy instead of
                // being toggled here, so the local sets match what the policy recorded.
                vpsPkgs.clear()
                vpsPkgs.addAll(VpnAppRoutePolicy.vpsPackages(activity))
                warpPkgs.clear()
                warpPkgs.addAll(VpnAppRoutePolicy.warpPackages(activity))
                // Gemini's route change also touches the Google app.
                val cascade = if (pkg == "com.google.android.apps.bard") {
                    listOf("com.google.android.googlequicksearchbox")
                } else {
                    emptyList()
                }
                // The cascade list makes the Google app's row be marked as edited as well.
                presentAppPickerMarkEdited(activity, editedMap, search, visible, indices, pickerAdapter, recycler, packages, labels, selected, listLoading, loadingHint, pkg, cascade)
                Toast.makeText(
                    activity,
                    VpnAppRoutePolicy.toastVps(label, enable),
                    Toast.LENGTH_SHORT,
                ).show()
            }

            // Removes the old listener before setting `isChecked`. Otherwise a recycled row would
            // run the previous package's listener.
            h.cb.setOnCheckedChangeListener(null)
            h.cb.isChecked = checked
            h.cb.setOnCheckedChangeListener { _, on ->
                if (internalCheckboxUpdate.element) return@setOnCheckedChangeListener
                val smartService = AiSmartDnsPolicy.serviceForPackage(pkg)
                if (on) selected += pkg else selected -= pkg
                // Unchecking an app turns off its smart DNS service and removes the app from all
                // three route sets.
                if (!on) {
                    smartService?.let { smartDnsServices -= it; AntiblockVpnService.setSmartDnsService(activity, it, false) }
                    dnsPkgs -= pkg
                    warpPkgs -= pkg
                    vpsPkgs -= pkg
                }
                // Checking the app `com.google.android.apps.bard` lets `applyVpnAppDependencies`
                // add dependent apps to `selected`. The returned set is used for the toast and the
                // edited marks.
                val autoCascade = if (on && pkg == "com.google.android.apps.bard") {
                    activity.applyVpnAppDependencies(selected, installedPackages.element)
                } else {
                    emptySet()
                }
                // Runs after the dependency step, so the saved selection includes any app that
                // step added.
                AntiblockVpnService.setSelectedApps(activity, selected)
                if (!on) {
                    VpnAppRoutePolicy.clearForUnselected(activity, pkg)
                } else if (smartService != null && smartService !in smartDnsUserVps) {
                    if (AntiblockVpnService.setSmartDnsService(activity, smartService, true)) {
                        smartDnsServices += smartService
                    }
                    if (VpnAppRoutePolicy.setDnsEnabled(activity, pkg, true)) dnsPkgs += pkg
                    VpnAppRoutePolicy.setVpsEnabled(activity, pkg, true)
                    vpsPkgs += pkg
                } else {
                    // A plain app, or one whose service the user moved off DNS, goes through the VPS.
                    VpnAppRoutePolicy.setVpsEnabled(activity, pkg, true)
                    vpsPkgs += pkg
                }
                // The counter is updated from the current size of `selected`.
                counter.text = presentAppPickerCounterLabel(listLoading, packages, selected.size)
                if (autoCascade.isNotEmpty()) {
                    Toast.makeText(
                        activity,
                        "Gemini: приложение Google добавлено автоматически",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                // Only a newly checked Telegram package brings up the local SOCKS hint.
                if (on && activity.isTelegramVpnPackage(pkg)) activity.offerTelegramLocalSocksHint(pkg)
                presentAppPickerMarkEdited(activity, editedMap, search, visible, indices, pickerAdapter, recycler, packages, labels, selected, listLoading, loadingHint, pkg, autoCascade)
            }
            // Tapping the row flips the checkbox, so the checkbox listener above handles every row
            // tap.
            h.row.setOnClickListener { h.cb.isChecked = !h.cb.isChecked }
        }
}
