/*
 * Bundles one dock cell's container, icon and label so tab highlighting recolors them together.
 */
package com.privevel.app

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class DockItem(val box: LinearLayout, val img: ImageView, val label: TextView)
