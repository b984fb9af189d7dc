package com.zendelix.showcase.edit

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.content.TourEditFragment
import app.edit.DescriptionEditFragment
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OABase
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.AppTestBase
import com.zendelix.showcase.MainActivity
import com.zendelix.thueringerwald.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.net.URL

/** The tour editor and its sub-modules, opened as the app opens it, with the API stand-in. */
class TourEditorTest : AppTestBase() {

    private val skiTour = Tour(id = "70900001", title = "Kickelhahn loop", category = Category("8982370", "Cross-country skiing"),
        texts = Texts(short = "Groomed loop"))
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val editor get() = activity.current() as TourEditFragment
    private fun edited() = editor.getEditViewModel().getData().value!!

    /** Opens the editor as a converted track does: over the current screen. */
    private fun openEditor(tour: Tour = skiTour, loggedIn: Boolean = true) {
        if (loggedIn) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(OABase.PREFERENCE_CREDENTIALS, "anna.keller@mail.example:rennsteig-1896").commit()
        }
        controller = launch()
        activity.openFragment(TourEditFragment.newInstance(tour, TourEditFragment.Origin.IMPORT), null)
        idle()
    }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun View.texts() = all().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    private fun View.text(text: String): View = all().firstOrNull { it is TextView && it.text.toString() == text && it.isShown }
        ?: throw AssertionError("no \"$text\" among ${texts()}")
    /** Taps the row (or button) that shows the text. */
    private fun tap(text: String, root: View = editor.requireView()) {
        val view = root.text(text)
        (generateSequence(view) { it.parent as? View }.firstOrNull { it is SelectionButton } ?: view).performClick()
        idle()
    }
    private inline fun <reified F : Fragment> sub(): F = editor.childFragmentManager.fragments.filterIsInstance<F>().last()
    private fun stored(id: String): JsonNode = ObjectMapper().readTree(URL(server.baseUrl() + "oois/" + id)).path("items").path(0)

    @Test
    fun theTenTextsReachTheTourAndSaveSendsItToTheServerWhoseDetailsShowIt() {
        openEditor()
        assertTrue(editor.requireView().texts().containsAll(listOf("Kickelhahn loop\nCross-country skiing", "Groomed loop")))

        tap("Description")
        val fields = sub<DescriptionEditFragment>().requireView().all().filterIsInstance<EditText>()
        assertEquals("Groomed loop", fields[0].text.toString())
        fields.forEachIndexed { index, field -> field.setText("Text $index") }
        editor.onBackPressed()
        idle()
        assertEquals(Texts("Text 0", "Text 1", "Text 2", "Text 3", "Text 4", "Text 5", "Text 6", "Text 7", "Text 8", "Text 9"), edited().texts)
        assertTrue(editor.requireView().texts().contains("Text 0"))

        tap("Save")
        idleUntil { server.receivedRequests().contains("PUT oois/70900001") }
        assertEquals("Text 9", stored("70900001").path("texts").path("additionalInformation").asText())

        controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://tour/70900001")))
        idleUntil { activity.current()?.view?.texts()?.contains("Text 1") == true }
    }
}
