/*
 * Lists user suggestions as rows with a name, a round profile image and a checkbox, and keeps the
 * checked ids in selectedIds. The ids stay checked even when rows are recycled. Clicking a row
 * toggles its checkbox, so every change goes through onSuggestionChecked. That method refuses ids
 * on the blocked list, can show a message dialog, and otherwise adds or removes the id. Headers
 * passed with each suggestion set are held in one map that createSectionAdapter hands to a
 * SectionAdapter.
 */
package app.userpicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.showcase.framework.BaseFragment
import dialogs.MessageDialogs
import sections.SectionAdapter

class UserPickerAdapter(val fragment: BaseFragment) :
    RecyclerView.Adapter<UserPickerAdapter.UserViewHolder>() {

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userNameView: TextView =
            itemView.findViewById(com.zendelix.thueringerwald.R.id.user_name)
        val profileImageView: ImageView =
            itemView.findViewById(com.zendelix.thueringerwald.R.id.profile_image)
        val checkBox: CheckBox =
            itemView.findViewById(com.zendelix.thueringerwald.R.id.check_box)
    }

    private var suggestions: MutableList<UserSuggestion>? = null
    private var blockedUserIds: List<String>? = null
    private var errorMessageRes: Int? = null
    /**
     * This map is cleared and refilled in place and never reassigned, so the instance given to
     * createSectionAdapter stays the one this adapter updates.
     */
    private val headers: MutableMap<Int, String> = HashMap()
    private val selectedIds: MutableList<String> = ArrayList()

    /**
     * toList returns a new list, so callers get a snapshot that later checks do not change.
     */
    val selectedUserIds: List<String>
        get() = selectedIds.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(com.zendelix.thueringerwald.R.layout.list_item_user_picker_suggestion, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val suggestion = suggestions?.get(position) ?: return

        holder.userNameView.text = "${suggestion.firstName} ${suggestion.lastName}"

        val defaultRes = com.zendelix.thueringerwald.R.drawable.user_profile_image_default
        holder.profileImageView.setImageResource(defaultRes)
        val previewPixelSize = holder.profileImageView.resources.getDimensionPixelSize(com.zendelix.thueringerwald.R.dimen.user_image_preview_size)

        // A small circle-cropped preview, sized to user_image_preview_size, is shown while the
        // full image loads. Target.SIZE_ORIGINAL keeps the preview from being scaled
        // again to the view.
        val requests = OAGlide.with(fragment)
        requests
            .load(OAImage.builder(suggestion.primaryImage).build())
            .thumbnail(
                requests
                    .load(OAImage.builder(suggestion.primaryImage).maintainAspectWidth(previewPixelSize).build())
                    .priority(Priority.LOW)
                    .circleCrop()
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            )
            .priority(Priority.LOW)
            .placeholder(defaultRes)
            .error(defaultRes)
            .circleCrop()
            .into(holder.profileImageView)

        // A recycled holder still carries the listener for its previous suggestion. Detaching it
        // before setting isChecked keeps the old suggestion's id from being added to or removed
        // from selectedIds.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = selectedIds.contains(suggestion.id)
        holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onSuggestionChecked(suggestion, holder, buttonView, isChecked)
        }
        // Toggling the box here fires the check listener, so row clicks follow the same blocked-id
        // and selection rules as direct checkbox taps.
        holder.itemView.setOnClickListener { view ->
            onRowClicked(holder, view)
        }
    }

    override fun getItemCount(): Int = suggestions?.size ?: 0

    /**
     * The list is consulted only when a box changes. Ids already in selectedIds stay selected
     * after a new list arrives.
     */
    fun setBlockedUserIds(blockedUserIds: List<String>?) {
        this.blockedUserIds = blockedUserIds
    }

    fun setErrorMessageRes(errorMessageRes: Int?) {
        this.errorMessageRes = errorMessageRes
    }

    /**
     * Selected ids are not cleared here. They are matched by id against whatever suggestions are
     * bound next.
     */
    fun setSuggestions(suggestions: List<UserSuggestion>, headers: Map<Int, String>) {
        this.headers.clear()
        this.headers.putAll(headers)

        // toMutableList makes a new list, so clearSuggestions later empties this copy and not the
        // caller's list.
        this.suggestions = suggestions.toMutableList()
        notifyDataSetChanged()
    }

    fun clearSuggestions() {
        // The call does nothing to the list when setSuggestions has never run. Selected ids are
        // kept.
        suggestions?.clear()
        headers.clear()
        notifyDataSetChanged()
    }

    fun createSectionAdapter(context: Context): SectionAdapter {
        return SectionAdapter(context, headers)
    }

    private fun onRowClicked(holder: UserViewHolder, view: View) {
        holder.checkBox.isChecked = !holder.checkBox.isChecked
    }

    private fun onSuggestionChecked(
        suggestion: UserSuggestion,
        holder: UserViewHolder,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // A blocked id never enters selectedIds. Forcing the box back to unchecked calls this
        // listener again with isChecked false.
        if (blockedUserIds != null && blockedUserIds!!.contains(suggestion.id)) {
            holder.checkBox.isChecked = false

            // Without a message resource, the box just springs back with no feedback.
            if (errorMessageRes != null) {
                MessageDialogs.builder()
                    .setMessage(holder.checkBox.context.resources.getString(errorMessageRes!!))
                    .positiveButton(holder.checkBox.context.resources.getString(R.string.ok))
                    .setCancelable(true)
                    .setDismissOnTouchOutside(true)
                    .build()
                    .show(fragment.childFragmentManager, null)
            }
        } else {
            if (isChecked) {
                selectedIds.add(suggestion.id)
            } else {
                // remove deletes only the first matching id.
                selectedIds.remove(suggestion.id)
            }
        }
    }

}
