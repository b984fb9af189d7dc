package com.zendelix.showcase.community

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.showcase.AppTestBase
import com.zendelix.showcase.MainActivity
import org.junit.Assert.assertTrue

/** Launches the community's screens, with or without the stand-in's user logged in. */
abstract class CommunityTestBase : AppTestBase() {


    protected fun open(link: String): MainActivity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get().also { idle() }

    protected fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        this is TextView && text.isNotEmpty() -> listOf(text.toString())
        else -> emptyList()
    }

    protected fun View.find(text: String): View = findOrNull(text) ?: throw AssertionError("no view shows $text in ${texts()}")

    /** Taps the view that shows the text, or the row around it that takes the taps. */
    protected fun View.tap(text: String) {
        generateSequence(find(text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    private fun View.findOrNull(text: String): View? =
        if (this is TextView && this.text.toString() == text && isShown) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findOrNull(text) } }

    /** The texts of the current screen, which come to hold [text]. */
    protected fun MainActivity.awaitText(text: String): List<String> {
        idleUntil { current()?.view?.texts()?.any { it.contains(text) } == true }
        return current()!!.requireView().texts().also { texts -> assertTrue("no text holds $text in $texts", texts.any { it.contains(text) }) }
    }
}
