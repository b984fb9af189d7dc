/*
 * Shows a swipeable pager of daily weather pages for one item, with a tab indicator. newInstance
 * packs the item id, type, start day and a title into the arguments. onCreate reads them into
 * fields, and onCreateView uses those fields to build the adapter and pick the first page shown.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.binding.ModuleLayoutBinding
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.ContentFragment
import com.zendelix.thueringerwald.R

class WeatherDayPagerFragment : ContentFragment() {

    var viewPager: ViewPager? = null
    var tabLayout: TabLayout? = null

    var ooiId: String? = null
    var ooiType: OoiType = OoiType.OTHER
    /**
     * Stays -1 when no day argument was supplied.
     */
    var weatherDay = -1

    inner class DayPagerAdapter(
        fragmentManager: FragmentManager,
        val ooiId: String,
        val ooiType: OoiType
    ) : FragmentStatePagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            // Each page receives its own position as the day index and no title of its own.
            return WeatherDayFragment.newInstance(ooiId, null, ooiType, position)
        }

        override fun getCount(): Int {
            // A fixed count, so pages cover positions 0 through 9 whatever the start day is.
            return 10
        }

    }

    companion object Factory {

        fun newInstance(
            ooiId: String,
            moduleTitle: String?,
            ooiType: OoiType,
            day: Int
        ): WeatherDayPagerFragment {
            return WeatherDayPagerFragment().also { fragment ->
                fragment.arguments = Bundle().also { bundle ->
                    if (moduleTitle != null) {
                        bundle.putString(
                            "module_title",
                            moduleTitle
                        )
                    } else {
                        bundle.putInt(
                            "module_title_id",
                            com.zendelix.navigation.R.string.weather_forecast
                        )
                    }
                    bundle.putString("ooi_id", ooiId)
                    bundle.putSerializable("ooi_type", ooiType)
                    bundle.putInt("weather_day", day)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiId = arguments?.getString("ooi_id")
        // Expects an OoiType under this key, as newInstance stores one.
        ooiType = arguments?.getSerializable("ooi_type") as OoiType
        // Falls back to -1 both when the key is absent and when there are no arguments.
        weatherDay = arguments?.getInt("weather_day", -1) ?: -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = ModuleLayoutBinding.inflate(
            R.layout.fragment_weather_day_view_pager_module,
            inflater,
            container
        ).root
        setupToolbar(view.findViewById(R.id.toolbar))

        viewPager = view.findViewById(R.id.weather_day_view_pager)

        // The adapter is attached only when an id was read, so the pager stays empty otherwise.
        ooiId?.also {
            viewPager?.adapter = DayPagerAdapter(childFragmentManager, it, ooiType)
        }

        // Runs after the adapter is attached so the page can be selected. For example, day 3 opens
        // the fourth page.
        viewPager?.setCurrentItem(weatherDay)

        tabLayout = view.findViewById(R.id.weather_day_view_pager_dots)
        // Runs after the adapter is set so one tab is made per page; the true flag keeps the tabs
        // in step when the adapter changes.
        tabLayout?.setupWithViewPager(viewPager, true)

        initContent(view)

        return view
    }

}
