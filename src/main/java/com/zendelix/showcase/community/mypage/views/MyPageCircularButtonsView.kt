/*
 * Builds round shortcut buttons from an inflated layout and wires each one to a MyPageAction sent
 * to the listener. Each button is shown or hidden by resource flags or, for images, by the
 * repository image count. At construction, setupViews gives every first-row item the widest item's
 * minimum width. It then moves trailing items to the second row until the visible count fits the
 * screen width. requestImageCount holds the closure that fetches the image count: it is set once
 * in setupViews, run right away, and run again on each updateContent.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.thueringerwald.R
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageSection
import formatting.Formatter
import util.childViews
import utils.dimensionToPixels
import kotlin.math.floor

/**
 * A view with circular buttons, split over two rows
 * when they don't fit one row.
 */
class MyPageCircularButtonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), MyPageSection {

    /**
     * Read only when a button is tapped, so a listener set after construction still receives every
     * later click.
     */
    private var listener: MyPageListener? = null

    private var firstRow: LinearLayout? = null
    private var secondRow: LinearLayout? = null
    /**
     * Declared above the init block, so this no-op default is assigned first and then replaced in
     * setupViews; below init it would overwrite the real closure.
     */
    private var requestImageCount: () -> Unit = {}

    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }

    /**
     * Only the images button depends on the user's data: its count is fetched again.
     */
    override fun updateContent(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, user: User?, syncStatus: SyncStatus) {
        // The other parameters go unused; the images button depends only on the repository count.
        requestImageCount()
    }

    init {
        setupViews(context)
    }

    private fun setupViews(context: Context) {
        // Inflating into this view is what lets the findViewById calls below find the row and item
        // views.
        inflate(context, R.layout.view_my_page_circular_buttons, this)

        firstRow = findViewById(R.id.circular_buttons_first_row)
        secondRow = findViewById(R.id.circular_buttons_second_row)

        findViewById<View>(R.id.circular_buttons_first_item).setOnClickListener {
            listener?.onAction(MyPageAction.OPEN_BASKETS)
        }

        findViewById<View>(R.id.circular_buttons_fourth_item).also { challengesButton ->
            // Challenges
            challengesButton.visibility = if (challengesButton.resources.getBoolean(R.bool.challenges__enabled)) {
                View.VISIBLE
            } else {
                View.GONE
            }
            challengesButton.setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_CHALLENGES)
            }
        }

        findViewById<View>(R.id.circular_buttons_fifth_item).also { groupButton ->
            // Groups
            groupButton.visibility = if (groupButton.resources.getBoolean(R.bool.community__enabled) &&
                groupButton.resources.getBoolean(R.bool.social_groups__enabled)
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
            groupButton.setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_SOCIAL_GROUPS)
            }
        }

        findViewById<View>(R.id.circular_buttons_second_item).also { imagesButton ->
            // Images
            fun bindImageCount(count: Int?) {
                if (count != null && count > 0) {
                    imagesButton.visibility = VISIBLE
                    imagesButton.setOnClickListener {
                        listener?.onAction(MyPageAction.OPEN_IMAGES)
                    }
                } else {
                    imagesButton.visibility = GONE
                }
            }

            // The closure captures imagesButton, so each later call from updateContent updates the
            // same view once the asynchronous count arrives.
            requestImageCount = {
                RepositoryManager.instance(imagesButton.context).images.countRequest.async { count ->
                    bindImageCount(count)
                }
            }
            requestImageCount()
        }

        findViewById<View>(R.id.circular_buttons_third_item).also { contributionsButton ->
            // Contributions
            contributionsButton.visibility = VISIBLE
            contributionsButton.setOnClickListener {
                listener?.onAction(MyPageAction.SCROLL_TO_CONTRIBUTIONS)
            }
        }

        // Distribute items evenly between rows when
        // they don't fit one row
        fun maxItemWidth(): Int {
            // Takes the largest minimumWidth among first-row children and falls back to the
            // min-width dimension when there is no row or child list.
            val maxItemWidth = firstRow?.let { container ->
                container.childViews()?.map { childView ->
                    childView.minimumWidth
                }?.maxOf { width ->
                    width.toFloat()
                }
            } ?: dimensionToPixels(context, resources.getDimension(R.dimen.circular_buttons_min_width))
            return maxItemWidth.toInt()
        }

        // Uses the display width minus the margin on both sides, because this runs in init, before
        // the view has been measured.
        val rowWidth = resources.displayMetrics.widthPixels - 2 * dimensionToPixels(context, resources.getDimension(R.dimen.circular_buttons_margin))
        val maxItemWidth = maxItemWidth()

        // Fix items widths of the first row
        arrayOf(firstRow).forEach { container ->
            container?.childViews()?.forEach { itemView ->
                val layoutParams = itemView.layoutParams
                // Every first-row child gets the same width, hidden ones included.
                layoutParams.width = maxItemWidth
                itemView.layoutParams = layoutParams
            }
        }

        // How many items actually fit one row?
        val itemsInRow = floor(rowWidth.toDouble() / maxItemWidth)

        // While more visible items sit in the first row than fit, the last child moves to index 0
        // of the second row, which keeps the original order. With 5 visible items and 4 fitting,
        // one item moves.
        while (firstRow?.childViews()?.filter { item ->
                item.isVisible
            }?.size ?: 0 > itemsInRow) {
            val removedItem = firstRow?.childViews()?.last()
            firstRow?.removeView(removedItem)
            secondRow?.addView(removedItem, 0)
        }

        val secondRowHasOnlyOneItem = secondRow?.childViews()?.let {
            it.size == 1
        } ?: false

        // Continuing that example, the second row now holds 1 item and the first row holds 4, so
        // one more item moves, giving rows of 3 and 2.
        if (secondRowHasOnlyOneItem &&
            (firstRow?.childViews()?.size ?: 0) > 2
        ) {
            val removedItem = firstRow?.childViews()?.last()
            firstRow?.removeView(removedItem)
            secondRow?.addView(removedItem, 0)
        }
    }

}
