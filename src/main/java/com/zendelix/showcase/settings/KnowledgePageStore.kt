package com.zendelix.showcase.settings

import android.content.Context
import app.support.ResourceUtils

/**
 * Which knowledge pages (tutorial wizard, survey, ...) the user has already been shown.
 */
class KnowledgePageStore(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences("knowledge_pages", Context.MODE_PRIVATE)
    private var shown: Set<String> = emptySet()

    init {
        refresh()
    }

    /** Reads the shown pages again. */
    fun refresh() {
        shown = preferences.getStringSet(KEY_SHOWN, emptySet()).orEmpty().toSet()
    }

    fun isPending(key: String): Boolean = key !in shown

    fun markShown(key: String) {
        shown = shown + key
        preferences.edit().putStringSet(KEY_SHOWN, shown).apply()
    }

    /** The survey is offered once, and only in a build that names a survey URL. */
    fun shouldShowSurvey(context: Context): Boolean =
        isPending(SURVEY) && ResourceUtils.getResourceId(context, "survey__url", "string") != 0

    companion object {
        const val SURVEY = "survey"
        private const val KEY_SHOWN = "shown"
    }
}
