/*
 * Caches one picker row's child views so binding needn't look them up again; row is passed as the
 * holder's item view.
 */
package com.zalrotec.freeze.remote

import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PickerVH(
    val row: LinearLayout,
    val icon: ImageView,
    val name: TextView,
    val pkgLine: TextView,
    val routeLine: TextView,
    val dnsBtn: Button,
    val vpsBtn: Button,
    val cb: CheckBox,
) : RecyclerView.ViewHolder(row)
