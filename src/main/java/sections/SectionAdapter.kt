package sections

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * The section headers of a list, one row each, in the order of the positions they stand before.
 * It reads the map it was given whenever it binds, so later changes to the map show.
 */
class SectionAdapter(private val context: Context, private val headers: Map<Int, String>) :
    RecyclerView.Adapter<SectionAdapter.HeaderHolder>() {

    class HeaderHolder(val titleView: TextView) : RecyclerView.ViewHolder(titleView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderHolder = HeaderHolder(TextView(context).apply {
        val padding = DimensionUtils.dpToPx(context, 16f)
        setPadding(padding, padding, padding, padding / 2)
        setTextColor(ContextCompat.getColor(context, R.color.framework__text))
    })

    override fun onBindViewHolder(holder: HeaderHolder, position: Int) {
        holder.titleView.text = headers.toSortedMap().values.elementAt(position)
    }

    override fun getItemCount(): Int = headers.size
}
