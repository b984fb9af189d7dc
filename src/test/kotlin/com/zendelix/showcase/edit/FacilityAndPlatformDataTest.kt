/*
 * Two Robolectric tests. The first hosts FacilityDetailsFragment inside a small fragment that
 * implements its Listener. It then drives the text field and the category picker through the view
 * tree and checks that each change reaches the listener and the visible button. The second checks
 * that PlatformDataViewModel loads four lists from the test server, hands back the same LiveData
 * on repeated calls, and after clearAll builds new ones that request the data again.
 */
package com.zendelix.showcase.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.categories.CategoryPickerDialog
import app.crop.PlatformDataViewModel
import app.edit.DescriptionField
import app.edit.FacilityDetailsFragment
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.showcase.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The facility details sub-module, which nothing in the app opens yet, and the platform data. */
class FacilityAndPlatformDataTest : AppTestBase() {

    /** An editor of facilities, as the sub-module's listener. */
    class FacilityEditor : Fragment(), FacilityDetailsFragment.Listener {
        /**
         * Each onTextChanged call is appended in order, so the test reads the latest change with
         * last().
         */
        val texts = mutableListOf<Pair<DescriptionField, String>>()
        /**
         * Null until the first onActivitiesChanged call; after that it holds only the most recent
         * list.
         */
        var activities: List<Category>? = null

        /**
         * A bare FrameLayout with a generated id, so that the details fragment can later be added
         * into it through requireView().id. Without an id the child transaction would have no
         * container to put the fragment in.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply { id = View.generateViewId() }

        override fun onTextChanged(key: DescriptionField, text: String) {
            texts += key to text
        }

        override fun onActivitiesChanged(activities: List<Category>) {
            this.activities = activities
        }
    }


    @Test
    fun theLongTextAndThePickedActivitiesReachTheListener() {
        val activity = launch().get()
        val editor = FacilityEditor()
        // commitNow makes the editor's view exist right away; requireView() below would throw
        // otherwise.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, editor).commitNow()
        val facility = Facility().apply {
            texts = Texts(long = "Floodlit ski stadium")
            activities = listOf(Category("8982340", "Hiking"))
        }
        // Added to the editor's child fragment manager, so the details fragment's parent is the
        // FacilityEditor whose recorded callbacks the asserts read.
        editor.childFragmentManager.beginTransaction().add(editor.requireView().id, FacilityDetailsFragment.fromFacility(facility)).commitNow()
        val details = editor.childFragmentManager.fragments.single() as FacilityDetailsFragment
        // The sub-module is expected to show exactly one EditText, filled from the facility's long
        // text.
        val field = details.requireView().all().filterIsInstance<EditText>().single()
        assertEquals("Floodlit ski stadium", field.text.toString())
        field.setText("Ski stadium with a shooting range")
        // No idle is needed: setText reaches the listener synchronously, keyed as
        // DescriptionField.LONG.
        assertEquals(DescriptionField.LONG to "Ski stadium with a shooting range", editor.texts.last())

        // The SelectionButton's label lists the chosen activities; with two choices it reads
        // "Hiking, Cycling".
        val button = details.requireView().all().single { it is SelectionButton }
        assertTrue(button.all().any { it is TextView && it.text == "Hiking" })
        button.performClick()
        // Idling lets the picker dialog's fragment transaction run, so it can then be found in the
        // details fragment's child manager.
        idle()
        val picker = details.childFragmentManager.fragments.single() as CategoryPickerDialog
        // The category list loads asynchronously, so the test waits until a box other than the
        // preselected one is present.
        idleUntil { picker.requireView().all().any { it is CheckBox && it.text == "Cycling" } }
        val boxes = picker.requireView().all().filterIsInstance<CheckBox>()
        assertTrue(boxes.single { it.text == "Hiking" }.isChecked)
        boxes.single { it.text == "Cycling" }.performClick()
        // Ticking a box reports the whole list at once: the earlier choice first, then the new
        // one.
        assertEquals(listOf("Hiking", "Cycling"), editor.activities?.map { it.title })
        assertTrue(button.all().any { it is TextView && it.text == "Hiking, Cycling" })

        // Opened again, the picker shows the current choice
        details.childFragmentManager.popBackStackImmediate()
        button.performClick()
        idle()
        val reopened = details.childFragmentManager.fragments.single() as CategoryPickerDialog
        idleUntil { reopened.requireView().all().any { it is CheckBox && it.text == "Cycling" } }
        assertTrue(reopened.requireView().all().filterIsInstance<CheckBox>().single { it.text == "Cycling" }.isChecked)
    }

    @Test
    fun theFourListsLoadFromTheServerAndClearAllLoadsThemAnew() {
        // The view model is built directly from the application, not through a ViewModelProvider.
        val model = PlatformDataViewModel(RuntimeEnvironment.getApplication())
        val lists = listOf(model.getPoles(), model.getMountings(), model.getFootings(), model.getReachabilities())
        // Each list loads asynchronously; the test waits until all four LiveData hold a value.
        idleUntil { lists.all { it.value != null } }
        assertEquals(listOf("Wooden pole", "Clamp", "Concrete", "On foot"), lists.map { it.value!!.first().title })
        // A second getPoles() returns the very same LiveData instance, so the load is not
        // repeated.
        assertTrue(model.getPoles() === lists[0])

        model.clearAll()
        val poles = model.getPoles()
        idleUntil { poles.value != null }
        // After clearAll, getPoles() gives a new LiveData. The count of two poles requests below
        // means one request per load.
        assertTrue(poles !== lists[0])
        assertEquals(2, server.receivedRequests().count { it == "GET platformdata/poles" })
    }
}
