package app.content

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R

/**
 * A community member's public profile.
 */
class UserProfileFragment : ModuleFragment() {

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(R.string.user_profile__text, requireArguments().getString(ARG_USER_ID)))

    companion object {
        private const val ARG_USER_ID = "user_id"

        @JvmStatic
        fun newInstance(context: Context, userId: String): UserProfileFragment = UserProfileFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", context.getString(R.string.user_profile__title))
                putString(ARG_USER_ID, userId)
            }
        }
    }
}
