package com.zalrotec.freeze

import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrotec.freeze.databinding.ItemAppBinding

/**
 * Адаптер списка приложений: метка, имя пакета и опциональный
 * счётчик запусков.
 *
 * - Тап по строке → добавление в белый список.
 * - Long-tap по строке → колбэк onLongClick.
 * - Приложения из белого списка подсвечиваются.
 */
class AppsAdapter(
    private val pm: PackageManager,
    initialApps: List<AppItem>,
    private val whitelist: Set<String>,
    private val onToggle: (String, Boolean) -> Unit,
    private val onLongClick: (String) -> Unit,
) : RecyclerView.Adapter<AppsAdapter.VH>() {

    /**
     * This is a private copy, so later changes to the caller's list show only after updateApps.
     */
    private val filtered: MutableList<AppItem> = initialApps.toMutableList()

    /**
     * Заменяет набор отображаемых приложений и перерисовывает список.
     */
    fun updateApps(newApps: List<AppItem>) {
        filtered.clear()
        filtered.addAll(newApps)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemAppBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun getItemCount(): Int = filtered.size

    override fun onBindViewHolder(h: VH, p: Int) {
        val app = filtered[p]
        val boundPackage = app.packageName
        h.label.text = app.label
        h.pkg.text = app.packageName
        // Counts of zero or below clear the text, because a recycled holder may still show the
        // previous row's count.
        h.launchCount.text = if (app.launchCount > 0) "Запусков: ${app.launchCount}" else ""

        // Иконка приложения. Ключ — boundPackage, чтобы не перетереть иконку,
        // если этот holder переиспользовали под другой пакет.
        h.icon.tag = boundPackage
        val cached = IconCache.peek(boundPackage)
        if (cached != null) {
            h.icon.setImageDrawable(cached)
        } else {
            // The placeholder replaces the previous row's icon while the real one loads.
            h.icon.setImageResource(android.R.drawable.sym_def_app_icon)
            // The callback checks the tag against pkg, so a late icon for a holder rebound to
            // another package is dropped.
            IconCache.loadAsync(pm, boundPackage) { pkg, d ->
                if (h.icon.tag == pkg) h.icon.setImageDrawable(d)
            }
        }

        // The checkbox is always hidden. Whitelist state is shown only by colours.
        h.check.visibility = View.GONE
        val isWhitelisted = whitelist.contains(app.packageName)

        h.itemView.setOnClickListener {
            // The whitelist is read at tap time, not bind time. onToggle is only ever called with
            // true, so a tap never removes an entry.
            val currentIsWhitelisted = whitelist.contains(boundPackage)
            // Тап на приложение из белого списка — no-op.
            if (currentIsWhitelisted) return@setOnClickListener
            // Тап добавляет приложение в белый список.
            onToggle(boundPackage, true)
        }

        // Returning true consumes the long press, so the click listener does not also fire.
        h.itemView.setOnLongClickListener {
            onLongClick(boundPackage)
            true
        }

        // Приложения из белого списка выделяются фоном и цветом метки.
        if (isWhitelisted) {
            // Both branches set colours explicitly because a recycled holder keeps the previous
            // row's colours.
            h.itemView.setBackgroundColor(0xFFE3F2FD.toInt())
            h.label.setTextColor(0xFF1976D2.toInt())
        } else {
            h.itemView.setBackgroundColor(0xFFFFFFFF.toInt())
            h.label.setTextColor(0xFF000000.toInt())
        }
    }

    class VH(b: ItemAppBinding) : RecyclerView.ViewHolder(b.root) {
        val itemView: LinearLayout = b.itemRoot
        val icon: ImageView = b.icon
        val label: TextView = b.label
        val pkg: TextView = b.packageName
        val launchCount: TextView = b.launchCount
        val check: CheckBox = b.checkWhitelist
    }
}
