/*
 * Lists the user's own content types as SelectionButtons under a header. Each button sends a
 * MyPageAction to the listener and shows a count loaded from the repositories. The fixed buttons
 * are added once in initButtons during construction. updateContent appends up to two
 * user-dependent buttons, facilities and downloads, when a user is present and removes them when
 * the user is null. Every count, whatever its source, is shown through setCountText.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import app.extensions.getContentPermissions
import app.livedata.OfflineMapsLiveData
import app.extensions.isEligibleForDownloads
import app.text.LocalizedText
import billing.ProAccess
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageSection
import formatting.Formatter

/**
 * Buttons for the user's own contents on the library page,
 * added under a 'my contents' header.
 */
class MyPageLibraryAdditionalButtonsView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) : MyPageButtonsBaseView(context, attrs), MyPageSection {

    /**
     * Read only at click time, so clicks before setListener do nothing.
     */
    private var listener: MyPageListener? = null
    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }

    /**
     * Counts only the buttons appended by updateContent, which always follow the fixed buttons; 0
     * means none of them are present.
     */
    private var addedButtonCount = 0

    override fun updateContent(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, user: User?, syncStatus: SyncStatus) {
        if (user != null) {
            // Repeated updates with a user add nothing once a button exists. If neither condition
            // held, the counter stays 0 and the next update checks again.
            if (addedButtonCount == 0) {
                // Needs both the resource flag and the CREATE_OF permission on facility content.
                if (resources.getBoolean(R.bool.dms__enabled) && user.getContentPermissions(OoiType.FACILITY).contains(Permission.CREATE_OF)) {
                    // The facility count is fetched asynchronously and bound to this button when
                    // it arrives.
                    addButton(R.string.my_facility, com.zendelix.thueringerwald.R.drawable.ic_guidepost_24dp).also {
                        it.setOnClickListener {
                            listener?.onAction(MyPageAction.OPEN_FACILITY_LOCATIONS)
                        }
                    }.also { button ->
                        RepositoryManager.instance(button.context).facilities.countRequest.async { count ->
                            bindFacilityCount(button, count)
                        }
                    }
                    addedButtonCount++
                }

                // Needs the offline flag plus any one of offline access, download eligibility or
                // the destination-app flag.
                if (resources.getBoolean(R.bool.offline__enabled) &&
                    (ProAccess.isOfflineAvailable(context) ||
                            user.isEligibleForDownloads ||
                            resources.getBoolean(R.bool.destination_app__enabled))
                ) {
                    // Unlike the repository counts, the offline count is read synchronously here.
                    addButton(R.string.my_downloads, com.zendelix.thueringerwald.R.drawable.ic_download_24dp).also {
                        it.setOnClickListener {
                            listener?.onAction(MyPageAction.OPEN_DOWNLOADS)
                        }
                    }.also { button ->
                        setCountText(button, OfflineMapsLiveData.countOffline(button.context))
                    }
                    addedButtonCount++
                }
            }
        } else {
            // Removes children from the end, so only the appended buttons go. The loop also stops
            // when no children are left. With 2 added, the last two children are removed and the
            // fixed buttons stay.
            while (addedButtonCount > 0 && childCount > 0) {
                removeViewAt(childCount - 1)
                addedButtonCount--
            }
            // Reset even when the loop ended because the children ran out.
            addedButtonCount = 0
        }
    }

    init {
        initButtons()
    }

    private fun initButtons() {
        val repositoryManager = RepositoryManager.instance(context)

        visibility = VISIBLE

        // The header is added first, so every button below follows it.
        addHeader(R.string.community_myContents, showSeparator = false, roundBorders = true)

        //region Tracks
        addButton(R.string.community_myTracks, com.zendelix.thueringerwald.R.drawable.ic_menu_record_selected_24dp).also {
            it.setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_TRACKS)
            }
        }.also {
            // The callback receives this button as it, so the count lands on the tracks button.
            repositoryManager.tracks.countRequest.async { count ->
                bindTrackCount(it, count)
            }
        }
        //endregion

        //region Plans
        addButton(R.string.myPlans, com.zendelix.thueringerwald.R.drawable.ic_tourplanner_24dp).also {
            it.setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_PLANS)
            }
        }.also { button ->
            repositoryManager.tours.loadTourCount(
                ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build(), null
            ).async { count ->
                bindPlanCount(button, count)
            }
        }
        //endregion

        //region Routes
        addButton(R.string.myTours, com.zendelix.thueringerwald.R.drawable.ic_tour_uni_24dp).also {
            it.setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_ROUTES)
            }
        }.also { button ->
            repositoryManager.tours.loadTourCount(
                ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build(), null
            ).async { count ->
                bindToursCount(button, count)
            }
        }
        //endregion

        //region Baskets
        if (!context.resources.getBoolean(R.bool.community__enabled)) {
            // Added only when the community flag is off.
            addButton(R.string.ownLists, com.zendelix.thueringerwald.R.drawable.ic_list_24dp).also {
                it.setOnClickListener {
                    listener?.onAction(MyPageAction.OPEN_BASKETS)
                }
            }.also { button ->
                repositoryManager.baskets.countRequest.async { count ->
                    bindBasketCount(button, count)
                }
            }
        }
        //endregion

        //region POIs
        addButton(R.string.community_myPois, com.zendelix.thueringerwald.R.drawable.ic_marker_alt_24dp).also {
            it.setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_POIS)
            }
        }.also {
            repositoryManager.pois.countRequest.async { count ->
                bindPoiCount(it, count)
            }
        }
        //endregion

        //region Images
        addButton(R.string.community_myImages, com.zendelix.thueringerwald.R.drawable.ic_image_24dp).also {
            it.setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_IMAGES)
            }
        }.also {
            repositoryManager.images.countRequest.async { count ->
                bindImageCount(it, count)
            }
        }
        //endregion

        //region Conditions
        addButton(R.string.currentConditions, com.zendelix.thueringerwald.R.drawable.ic_current_condition_24dp).also {
            it.setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_CONDITIONS)
            }
        }.also { button ->
            repositoryManager.conditions.countRequest.async { count ->
                bindConditionCount(button, count)
            }
        }
        //endregion
    }

    //region Bind functions
    private fun bindBasketCount(button: SelectionButton, count: Int?) {
        // Displays the repository count. A null count shows as "0".
        setCountText(button, count)
    }

    /**
     * Like every bind function here, this passes the count straight to setCountText.
     */
    private fun bindPoiCount(button: SelectionButton, count: Int?) {
        setCountText(button, count)
    }

    private fun bindImageCount(button: SelectionButton, count: Int?) {
        setCountText(button, count)
    }

    private fun bindTrackCount(button: SelectionButton, count: Int?) {
        setCountText(button, count)
    }

    private fun bindConditionCount(button: SelectionButton, count: Int?) {
        setCountText(button, count)
    }

    private fun bindPlanCount(button: SelectionButton, count: Int?) {
        setCountText(button, count)
    }

    private fun bindToursCount(button: SelectionButton, count: Int?) {
        setCountText(button, count)
    }

    private fun bindFacilityCount(button: SelectionButton, count: Int?) {
        setCountText(button, count)
    }

    private fun setCountText(button: SelectionButton, count: Int?) {
        // A null count is treated as 0 for the plural form too. For example, null gives "0" with
        // the plural for 0, and 3 gives "3" with the plural for 3.
        val quantityString = LocalizedText.plural(button.context, R.plurals.entry_quantity, count ?: 0).text()
        val countString = count?.toString() ?: "0"
        button.setCount(countString, quantityString)
    }
    //endregion
}
