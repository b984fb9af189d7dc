/*
 * Tests of the user helper extensions and the participant predicates, with users built in the
 * test, and of two my page views measured under screen qualifiers set by the test. They also cover
 * the user picker adapter, driven by hand. The participant checks take the current user from
 * UserProfileLiveData, so they set it first and clear it before the last check. The round-button
 * test sets qualifiers before building each view, so each view is laid out for that width. The
 * lists-count test passes a context whose Resources turn the community off. The picker test
 * creates and binds view holders itself, taps them, and then reads the selection and the dialogs.
 */
package com.zendelix.showcase.community

import android.content.ContextWrapper
import android.content.res.Resources
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.extensions.findConsentSetting
import app.extensions.getContentPermissions
import app.extensions.getDisplayName
import app.extensions.isCurrentUserAuthor
import app.extensions.isParticipantInvited
import app.extensions.isParticipantMember
import app.extensions.isProPlusUser
import app.livedata.UserProfileLiveData
import app.userpicker.UserPickerAdapter
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.ConsentOption
import com.zendelix.sdk.objects.ooi.ConsentSection
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.ContentPermissions
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.UserPermissions
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.views.MyPageCircularButtonsView
import com.zendelix.showcase.community.mypage.views.MyPageLibraryAdditionalButtonsView
import com.zendelix.thueringerwald.R
import dialogs.MessageDialogs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The rules of the user helpers, the participant predicates, the round buttons' rows and the user picker. */
class CommunityRulesTest : CommunityTestBase() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun userHelpersReadPermissionsConsentsAndNames() {
        // The user has two permission entries for TOUR and two consent attributes that both hold a
        // "mail" setting, so the lookups below can show which match wins.
        val user = User(
            "u", firstName = "Anna", lastName = "Keller",
            permissions = UserPermissions(listOf(ContentPermissions(OoiType.TOUR, setOf(Permission.VIEW_OF)), ContentPermissions(OoiType.TOUR, setOf(Permission.CREATE_OF)))),
            consentAttributes = listOf(
                ConsentAttribute("newsletter", listOf(ConsentSection(listOf(ConsentOption(listOf(ConsentSetting("mail", true))))))),
                ConsentAttribute("tracking", listOf(ConsentSection(listOf(ConsentOption(listOf(ConsentSetting("mail", false), ConsentSetting("ads"))))))))
        )
        // Of the two TOUR entries, only the first one's set comes back: the lookup stops at the
        // first match and does not merge. An absent type gives an empty set.
        assertEquals(setOf(Permission.VIEW_OF), user.getContentPermissions(OoiType.TOUR))
        assertEquals(emptySet<Permission>(), user.getContentPermissions(OoiType.FACILITY))

        // Attribute names match regardless of case: "TRACKING" finds "tracking" and its mail
        // setting, which is false.
        assertEquals(false, user.findConsentSetting("TRACKING", "mail")!!.value)
        // A null attribute searches every attribute in order, so the first "mail" setting, in
        // newsletter, wins and gives true.
        assertEquals(true, user.findConsentSetting(null, "mail")!!.value)
        // An unknown attribute name does not stop the search: "ads" is still found inside
        // tracking.
        assertEquals("ads", user.findConsentSetting("unknown", "ads")!!.key)
        assertNull((null as User?).findConsentSetting("tracking", "mail"))

        // A title replaces the names. Otherwise first and last name are joined by a space, an
        // empty part is dropped with no extra space, and two null names give null.
        assertEquals("Anna Keller", user.getDisplayName())
        assertEquals("Trail crew", user.copy(title = "Trail crew").getDisplayName())
        assertEquals("Anna", user.copy(lastName = "").getDisplayName())
        assertNull(user.copy(firstName = null, lastName = null).getDisplayName())
        assertEquals("Keller", user.copy(firstName = "").getDisplayName())
        // Membership(1) is not counted as pro plus, while Membership(2) is.
        assertEquals(listOf(false, true), listOf(Membership(1), Membership(2)).map { it.isProPlusUser() })
    }

    @Test
    fun aMemberHasAcceptedOrIsNeitherInvitedNorAskingAndOnlyTheCurrentUserCounts() {
        // Each group holds a single participant, so each assertion tests one combination of flags.
        fun group(participant: SocialGroupParticipant) = SocialGroupSnippet("g", participants = listOf(participant))
        // Only a participant whose id equals this current user's id counts in the checks below.
        UserProfileLiveData.getInstance(app).value = User("70400125")

        // Invited but not accepted: the participant is invited and not a member.
        assertFalse(group(SocialGroupParticipant("70400125", invited = true)).isParticipantMember(app))
        assertTrue(group(SocialGroupParticipant("70400125", invited = true)).isParticipantInvited(app))
        // A requestor is not a member, while a participant with no flags is one, and accepted wins
        // over invited.
        assertFalse(group(SocialGroupParticipant("70400125", requestor = true)).isParticipantMember(app))
        assertTrue(group(SocialGroupParticipant("70400125")).isParticipantMember(app))
        assertTrue(group(SocialGroupParticipant("70400125", accepted = true, invited = true)).isParticipantMember(app))
        // A participant with another id, or a null context, never counts as a member.
        assertFalse(group(SocialGroupParticipant("70400311")).isParticipantMember(app))
        assertFalse(group(SocialGroupParticipant("70400125")).isParticipantMember(null))

        val trip = TeamActivitySnippet("t", participants = listOf(TeamActivityParticipant("70400125", invited = true)), meta = TeamActivitySnippet.AuthorMeta(Author("70400311")))
        // On the team activity the user is only invited and the author has another id, so the user
        // is neither member nor author.
        assertFalse(trip.isParticipantMember(app))
        assertFalse(trip.isCurrentUserAuthor(app))
        assertTrue(TeamActivitySnippet("t", meta = TeamActivitySnippet.AuthorMeta(Author("70400125"))).isCurrentUserAuthor(app))
        // With no current user, invited is false even though the participant is marked invited.
        UserProfileLiveData.getInstance(app).value = null
        assertFalse(trip.isParticipantInvited(app))
    }

    @Test
    fun roundButtonsThatDoNotFitMoveToASecondRowWhichNeverHoldsOneAlone() {
        // The qualifiers are set before the view is built, so each view is laid out for that
        // width; the result is the child count of row one and row two.
        fun rows(qualifiers: String): List<Int> {
            RuntimeEnvironment.setQualifiers(qualifiers)
            val view = MyPageCircularButtonsView(app, null)
            return listOf(R.id.circular_buttons_first_row, R.id.circular_buttons_second_row).map { view.findViewById<LinearLayout>(it).childCount }
        }
        // five round buttons of 72 dp in 320 - 2 * 16 dp: four would fit, so two move down
        assertEquals(listOf(3, 2), rows("w320dp-mdpi"))
        // At 480 dp the width left is 448 dp, which holds six 72 dp buttons, so all five stay on
        // the first row.
        assertEquals(listOf(5, 0), rows("w480dp-mdpi"))

        val images = RepositoryManager.instance(app).images
        // The saved image gives the images button a count to wait for.
        images.save(Image.builder("i1").uri("file:///photo.jpg").build()).execute()
        // the images button takes taps once the count of the user's images arrives
        val imagesButton = MyPageCircularButtonsView(app, null).findViewById<View>(R.id.circular_buttons_second_item)
        // hasOnClickListeners tells the test that the asynchronous count has arrived; visibility
        // and listener are checked only after it.
        idleUntil { imagesButton.hasOnClickListeners() }
        assertEquals(View.VISIBLE, imagesButton.visibility)
        assertTrue(imagesButton.hasOnClickListeners())
    }

    @Test
    fun withoutTheCommunityMyPageCountsTheUsersLists() {
        logIn()
        val base = app.resources
        val resources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            // Only community__enabled reads as false; && skips the base lookup for that id, and
            // every other boolean comes from the app's resources.
            override fun getBoolean(id: Int) = id != R.bool.community__enabled && super.getBoolean(id)
        }
        // The wrapper hands the view the patched Resources, so it is built as if the community
        // were switched off.
        val view = MyPageLibraryAdditionalButtonsView(object : ContextWrapper(app) { override fun getResources() = resources }, null)
        // The lists' count, which comes after the other buttons' counts may have come
        fun lists() = view.texts().dropWhile { it != "My lists" }.take(2)
        // "entr" matches both "1 entry" and "N entries", so the wait ends on any count; the exact
        // text is checked next.
        idleUntil { "entr" in lists().last() }
        assertEquals(listOf("My lists", "1 entry"), lists())
    }

    @Test
    fun theUserPickerKeepsTheSelectionByIdAndRefusesBlockedUsers() {
        val fragment = launch().get().current()!!
        val picker = UserPickerAdapter(fragment)
        val headers = mapOf(0 to "Buddies")
        // Two suggestions, only the first with an IdObject; the headers map position 0 to
        // "Buddies".
        picker.setSuggestions(listOf(UserSuggestion("70400311", "Jonas", "Wolf", IdObject("61003003")), UserSuggestion("70400125", "Anna", "Keller")), headers)
        picker.setBlockedUserIds(listOf("70400125"))
        picker.setErrorMessageRes(R.string.login__failed)
        // For positions 0 and 1 a view holder is created and bound by hand, with a FrameLayout as
        // parent, the way a RecyclerView would do it.
        val rows = (0..1).map { position ->
            picker.onCreateViewHolder(FrameLayout(fragment.requireContext()), 0).also { picker.onBindViewHolder(it, position) }
        }
        assertEquals("Jonas Wolf", rows[0].userNameView.text.toString())

        // Tapping both rows selects only the first; the blocked second row stays unchecked and
        // opens a single MessageDialogs fragment.
        rows.forEach { it.itemView.performClick() }
        idle()
        assertEquals(listOf("70400311"), picker.selectedUserIds)
        assertFalse(rows[1].checkBox.isChecked)
        assertEquals(1, fragment.childFragmentManager.fragments.count { it is MessageDialogs })

        // Clearing the suggestions empties the list but keeps the selected ids.
        picker.clearSuggestions()
        assertEquals(0, picker.itemCount)
        assertEquals(listOf("70400311"), picker.selectedUserIds)
        picker.setSuggestions(emptyList(), mapOf(0 to "Buddies", 3 to "Others"))
        // With no suggestions and headers at positions 0 and 3, the section adapter reports 2
        // items.
        assertEquals(2, picker.createSectionAdapter(fragment.requireContext()).itemCount)
    }
}
