/*
 * Compares each state of the child back stack with the last one it saw and reports the top entry's
 * name and the count. Once watch() sets a name, only changes involving that entry are reported.
 */
package ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Tells of changes of a fragment's child back stack that add or remove the watched entry.
 */
abstract class BackStackListener(private val fragment: Fragment) : FragmentManager.OnBackStackChangedListener {

    private var watched: String? = null
    private var entryName: String? = null
    private var entryCount = 0

    abstract fun onEntriesChanged(currentEntryName: String?, previousEntryName: String?, entryCount: Int, previousEntryCount: Int)

    /**
     * Returns this listener so it can be passed straight to the fragment manager.
     */
    fun watch(entryName: String): FragmentManager.OnBackStackChangedListener = apply { watched = entryName }

    override fun onBackStackChanged() {
        val manager = fragment.childFragmentManager
        val count = manager.backStackEntryCount
        val name = if (count > 0) manager.getBackStackEntryAt(count - 1).name else null
        val previousName = entryName
        val previousCount = entryCount
        entryName = name
        entryCount = count
        // With watch("x"), going from [] to [x] or from [x, y] to [x] is reported, but [x, y] to
        // [x, y, z] is not. The state above is stored either way.
        if (watched == null || watched == name || watched == previousName) {
            onEntriesChanged(name, previousName, count, previousCount)
        }
    }
}
