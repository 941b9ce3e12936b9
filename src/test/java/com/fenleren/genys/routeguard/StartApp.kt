/*
 * Prints the launcher screen's view tree to standard output, depth-first, with two spaces of
 * indent per nesting level, adding text, check state or slider range and enabled state where a
 * view has them.
 */
package com.fenleren.genys.routeguard

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.google.android.material.slider.Slider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as its host does (README: mvn -q test -Dtest=StartApp): Robolectric resolves the
 * launcher activity from the manifest, starts it and prints its screen, a line per view.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails here if the manifest declares no launcher activity for the package.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // layout is inflated before printing.
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        println("== ${type.simpleName}")
        print(activity.findViewById(android.R.id.content), 0)
    }

    private fun print(view: View, depth: Int) {
        // The first matching branch wins, and CompoundButton is a TextView subclass, so it must be
        // tested before TextView or its check state would never print.
        val state = when (view) {
            is CompoundButton -> " [${if (view.isChecked) "x" else " "}] ${view.text}"
            is TextView -> " \"${view.text}\""
            is Slider -> " ${view.value} (${view.valueFrom}..${view.valueTo})${if (view.isEnabled) "" else " disabled"}"
            else -> ""
        }
        println("  ".repeat(depth) + view.javaClass.simpleName + state)
        // Recurses into every child, so each nesting level adds one step of indent.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}
