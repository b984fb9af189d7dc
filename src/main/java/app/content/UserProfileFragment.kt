/*
 * Builds a column with an image and a name. It fills them from the app's own profile LiveData when
 * the id in the arguments belongs to the logged-in user; otherwise it makes a single community API
 * load. show() resets the image to the default before any profile image is loaded, so a user
 * without one shows the default.
 */
package app.content

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.extensions.findProfileImage
import app.extensions.getDisplayName
import app.livedata.UserProfileLiveData
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * A community member's public profile: the name and the profile image. The logged-in user's own
 * profile is the one the app keeps; any other comes from the server.
 */
class UserProfileFragment : ModuleFragment() {

    /**
     * Read from the arguments on each use; newInstance must have set it, or the !! throws.
     */
    private val userId get() = requireArguments().getString(ARG_USER_ID)!!

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View = LinearLayout(container.context).apply {
        orientation = LinearLayout.VERTICAL
        val size = DimensionUtils.dpToPx(context, 96f)
        addView(ImageView(context).apply { id = R.id.user_profile_image }, LinearLayout.LayoutParams(size, size))
        addView(textView(this, null).apply { id = R.id.user_profile_name })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Limits the server load to one per onViewCreated, even though the profile LiveData may
        // emit many times.
        var requested = false
        UserProfileLiveData.getInstance(requireContext().applicationContext as Application).observe(viewLifecycleOwner) { own ->
            if (own?.id == userId) {
                show(view, own)
            } else if (!requested) {
                requested = true
                OAX(requireContext()).communityX().loadUser(userId).async { show(view, it) }
            }
        }
    }

    private fun show(view: View, user: User?) {
        // A null user, such as one from a load that returned nothing, shows the not-found text.
        view.findViewById<TextView>(R.id.user_profile_name).text = user?.getDisplayName() ?: view.context.getString(R.string.user_profile__not_found)
        val image = view.findViewById<ImageView>(R.id.user_profile_image)
        image.setImageResource(R.drawable.user_profile_image_default)
        // The profile image is loaded through Glide, cropped to a circle, only while the fragment
        // is added.
        user.findProfileImage()?.let { if (isAdded) OAGlide.with(this).load(OAImage.builder(it.id).build()).circleCrop().into(image) }
    }

    companion object {
        private const val ARG_USER_ID = "user_id"

        @JvmStatic
        fun newInstance(context: Context, userId: String): UserProfileFragment = UserProfileFragment().apply {
            arguments = Bundle().apply {
                // The title is stored under module_title, next to the user id.
                putString("module_title", context.getString(R.string.user_profile__title))
                putString(ARG_USER_ID, userId)
            }
        }
    }
}
