/*
 * Builds rows of equal-width text toggles and three uses of them: a 1–6 rating, the months of a
 * year and a set of compass aspects. The base class creates one TextView per label, all shown off,
 * and sends a tap to onToggle with the label's index. Each subclass keeps its own state, redraws
 * through show and then tells its listener. The child index must match the value's position
 * (rating minus one, month minus one, enum ordinal) for show to reach the right toggle.
 * DateFormatSymbols lists a thirteenth, empty short month, which take(12) drops.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.extensions.seasonBuilderOrNew
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.thueringerwald.R
import java.text.DateFormatSymbols

/** A row of labelled toggles, on in the app bar's colour; a subclass says what a tap means. */
abstract class ToggleRowView(context: Context, attrs: AttributeSet?, labels: List<String>) : LinearLayout(context, attrs) {

    init {
        labels.forEachIndexed { index, label ->
            addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 24)
                setOnClickListener { onToggle(index) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        for (index in labels.indices) show(index, false)
    }

    protected abstract fun onToggle(index: Int)

    protected fun show(index: Int, on: Boolean) {
        (getChildAt(index) as TextView).apply {
            isSelected = on
            setBackgroundResource(if (on) R.color.customer_colors__app_bar else R.color.framework__selected_row)
            setTextColor(resources.getColor(if (on) R.color.oa_white else R.color.framework__text, null))
        }
    }
}

/** A rating from 1 to 6; 0 shows none. */
class ClassificationView(context: Context, attrs: AttributeSet?) : ToggleRowView(context, attrs, (1..6).map { "$it" }) {

    private var listener: ((Int) -> Unit)? = null

    fun setClassification(value: Int) {
        // Lights every toggle below value: 3 lights the first three, 0 lights none, and anything
        // above 6 lights all.
        for (index in 0 until childCount) show(index, index < value)
    }

    fun setListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    override fun onToggle(index: Int) {
        setClassification(index + 1)
        listener?.invoke(index + 1)
    }
}

/** The twelve months of a season; a tap turns a month on (YES) or off (NO). */
class SeasonsView(context: Context, attrs: AttributeSet?) :
    ToggleRowView(context, attrs, DateFormatSymbols.getInstance().shortMonths.take(12)) {

    enum class Mode { TWO_STATE_TOGGLE }

    private var season: Season? = null
    private var listener: ((Season) -> Unit)? = null

    /** Shows the season and gives it back. */
    fun bind(mode: Mode, season: Season?): Season? {
        this.season = season
        for (month in 1..12) show(month - 1, season?.month(month) == Season.State.YES)
        return season
    }

    fun setListener(listener: (Season) -> Unit) {
        this.listener = listener
    }

    override fun onToggle(index: Int) {
        // A month that isn't YES, including any month of a null season, turns on; e.g. tapping the
        // fifth toggle when May is YES sets month 5 to NO.
        val on = season?.month(index + 1) != Season.State.YES
        val changed = season.seasonBuilderOrNew().month(index + 1, if (on) Season.State.YES else Season.State.NO).build()
        bind(Mode.TWO_STATE_TOGGLE, changed)
        listener?.invoke(changed)
    }
}

/** The eight compass aspects, any of them chosen. */
class EditExpositionView(context: Context, attrs: AttributeSet?) :
    ToggleRowView(context, attrs, Exposition.values().map { it.mRawValue }) {

    interface Listener {
        fun onExpositionSelectionChanged(expositions: Set<Exposition>)
    }

    private var listener: Listener? = null
    private val expositions = HashSet<Exposition>()

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Shows the aspects as chosen; with [notify] the listener hears of them too. */
    fun setExpositions(expositions: Set<Exposition>, notify: Boolean) {
        this.expositions.clear()
        this.expositions.addAll(expositions)
        Exposition.values().forEach { show(it.ordinal, it in expositions) }
        // The listener gets a copy of the argument, so a set it keeps does not change with later
        // taps.
        if (notify) listener?.onExpositionSelectionChanged(expositions.toSet())
    }

    override fun onToggle(index: Int) {
        val exposition = Exposition.values()[index]
        // A new set is passed because setExpositions clears the field first; passing the field
        // itself would empty it before it is copied.
        setExpositions(if (exposition in expositions) expositions - exposition else expositions + exposition, true)
    }
}
