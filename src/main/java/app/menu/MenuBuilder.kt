package app.menu

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import androidx.annotation.MenuRes

/** A menu built from a menu resource, outside any toolbar. */
class MenuBuilder(private val context: Context?) {

    val menu: Menu = androidx.appcompat.view.menu.MenuBuilder(context)

    fun inflate(@MenuRes menuRes: Int): MenuBuilder = apply { MenuInflater(context).inflate(menuRes, menu) }
}
