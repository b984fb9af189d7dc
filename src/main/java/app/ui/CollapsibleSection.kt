/*
 * A foldable section built on SelectionButton: views added to an inner container start hidden and
 * are shown or hidden together when the button is clicked. initialize finds the container,
 * installs a listener that calls toggle and draws the icon. toggle sets the container and every
 * child visible or gone, flips expanded, then redraws the icon. Label and value rows are built in
 * code, with links made clickable.
 */
package app.ui

import android.content.Context
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import util.childViews
import util.styleAsLabel

class CollapsibleSection(context: Context) : SelectionButton(context, null) {

    /**
     * Assigned in initialize, so it must not be touched before that runs.
     */
    private lateinit var collapsibleContainer: LinearLayout

    /**
     * Kept so updateToggleIcon can hand the same toggling listener to the action icon.
     */
    private var foldClickListener: View.OnClickListener? = null

    /**
     * Setting this directly changes only which icon the next updateToggleIcon draws, not what is
     * visible; toggle keeps both in step.
     */
    var expanded = false

    init {
        initialize(context)
    }

    override fun initialize(context: Context) {
        super.initialize(context)

        collapsibleContainer =
            findViewById(R.id.collapsible_container)

        // Created before updateToggleIcon so the icon receives a non-null listener.
        foldClickListener = createClickListener()
        setOnFoldClickListener(foldClickListener)

        updateToggleIcon()
    }

    fun addToContainer(view: View) {
        // A view added while expanded stays hidden until the section is collapsed and expanded
        // again.
        view.visibility = View.GONE
        collapsibleContainer.addView(view)
    }

    fun addLabeledRow(labelRes: Int?, value: String) {
        if (labelRes != null) {
            addKeyValueRow(resources.getString(labelRes), value)
        } else {
            // An empty key makes addKeyValueRow leave out the label view.
            addKeyValueRow("", value)
        }
    }

    fun addKeyValueRow(key: String, value: String) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START or Gravity.CENTER_VERTICAL

            val horizontalPadding = resources.getDimensionPixelSize(com.zendelix.thueringerwald.R.dimen.activity_horizontal_margin)
            val verticalPadding = resources.getDimensionPixelSize(com.zendelix.thueringerwald.R.dimen.activity_vertical_margin_small)
            setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }

        if (key.isNotEmpty()) {
            val keyView = TextView(context).apply {
                styleAsLabel()
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                gravity = Gravity.START
                text = key
            }

            // The fixed label width lines up values across rows.
            val width = resources.getDimensionPixelSize(com.zendelix.thueringerwald.R.dimen.ooi_contact_table_width)
            row.addView(keyView, width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val valueView = TextView(context).apply {
            text = value
        }

        row.addView(valueView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Linking runs after the text is set, since it scans the current text.
        Linkify.addLinks(valueView, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS or Linkify.EMAIL_ADDRESSES or Linkify.MAP_ADDRESSES)

        addToContainer(row)
    }

    fun expand() {
        if (!expanded) {
            toggle()
        }
    }

    private fun setOnFoldClickListener(onClickListener: View.OnClickListener?) {
        setOnClickListener(onClickListener)
    }

    fun toggle() {
        val makeVisible = !expanded

        collapsibleContainer.visibility = if (makeVisible) View.VISIBLE else View.GONE

        // Children are set too, because addToContainer hid each one.
        collapsibleContainer.childViews()
            .forEach { it.visibility = if (makeVisible) View.VISIBLE else View.GONE }

        // Flipped only after the views change, since makeVisible was read from the old value.
        expanded = !expanded

        updateToggleIcon()
    }

    fun updateToggleIcon() {
        if (expanded) {
            setActionIcon(com.zendelix.thueringerwald.R.drawable.ic_group_expand_15, foldClickListener, com.zendelix.thueringerwald.R.color.oa_gray_27)
        } else {
            setActionIcon(com.zendelix.thueringerwald.R.drawable.ic_group_expand_00, foldClickListener, com.zendelix.thueringerwald.R.color.oa_gray_27)
        }
    }

    fun createClickListener(): View.OnClickListener = View.OnClickListener { toggle() }
}
