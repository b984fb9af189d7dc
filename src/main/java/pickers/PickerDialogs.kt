/*
 * Two dialog fragments that wrap the platform date and time pickers. Each is built by its
 * companion's newInstance, which stores the starting values in the arguments. onCreateDialog reads
 * them back with requireArguments, so the fragment needs those arguments before its dialog is
 * made. A pick is passed to the fragment's listener field, and no call is made while that field is
 * null.
 */
package pickers

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import app.dialogs.AppDialogFragment
import com.zendelix.showcase.framework.BaseFragment
import java.util.Calendar

/** Picks a day between two dates; the listener gets its start (local time) in milliseconds. */
class DatePickerFragment : AppDialogFragment() {

    interface Listener {
        fun onDateSet(fragment: DatePickerFragment?, newDate: Long)
    }

    @BaseFragment.InjectListener
    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The stored milliseconds become a calendar in the device's time zone, which seeds the
        // picker's year, month and day.
        val initial = Calendar.getInstance().apply { timeInMillis = args.getLong(ARG_INITIAL) }
        // clear() zeroes every field before set, so the listener gets the picked day at
        // 00:00:00.000 local time; the month is zero-based, as the picker gives it.
        return DatePickerDialog(requireContext(), { _, year, month, day ->
            listener?.onDateSet(this, Calendar.getInstance().apply { clear(); set(year, month, day) }.timeInMillis)
        }, initial[Calendar.YEAR], initial[Calendar.MONTH], initial[Calendar.DAY_OF_MONTH]).apply {
            // Days outside minDate to maxDate (both in milliseconds) cannot be picked.
            datePicker.minDate = args.getLong(ARG_MIN)
            datePicker.maxDate = args.getLong(ARG_MAX)
        }
    }

    companion object {
        private const val ARG_INITIAL = "initial_date"
        private const val ARG_MIN = "min_date"
        private const val ARG_MAX = "max_date"

        @JvmStatic
        fun newInstance(initialDate: Long, minDate: Long, maxDate: Long): DatePickerFragment = DatePickerFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_INITIAL, initialDate)
                putLong(ARG_MIN, minDate)
                putLong(ARG_MAX, maxDate)
            }
        }
    }
}

/** Picks a time of day. */
class TimePickerFragment : AppDialogFragment() {

    interface Listener {
        fun onTimeSet(fragment: TimePickerFragment, hourOfDay: Int, minute: Int)
    }

    @BaseFragment.InjectListener
    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // The hour always arrives as 0 to 23, whichever 12- or 24-hour display ARG_24_HOURS
        // chooses.
        return TimePickerDialog(requireContext(), { _, hour, minute -> listener?.onTimeSet(this, hour, minute) },
            args.getInt(ARG_HOUR), args.getInt(ARG_MINUTE), args.getBoolean(ARG_24_HOURS))
    }

    companion object {
        private const val ARG_HOUR = "hour"
        private const val ARG_MINUTE = "minute"
        private const val ARG_24_HOURS = "is_24_hours"

        @JvmStatic
        fun newInstance(hourOfDay: Int, minute: Int, is24Hours: Boolean): TimePickerFragment = TimePickerFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_HOUR, hourOfDay)
                putInt(ARG_MINUTE, minute)
                putBoolean(ARG_24_HOURS, is24Hours)
            }
        }
    }
}
