/*
 * Mails a track's metrics when the user loaded by UiUtils is in a fixed id list and the production
 * API server is configured. The user arrives through a callback, the metrics are flattened into
 * key: value lines, and the text is sent with util().sendDevMail, whose async reply goes to
 * onMailSent.
 */
package app.fragments

import app.extensions.getDisplayName
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.settings.AppVersionTracker
import ui.UiUtils

object TrackReport {
  /**
   * Only these ids, converted by CollectionUtils.asIdObjectList and matched by isContainedIn,
   * trigger a report.
   */
  private val developerUserIds = listOf(
    "23254155",
    "9625905",
    "100103399",
    "18530321",
    "6595261",
    "23440456",
    "62306193",
    "1045201",
    "43206739",
    "1045485",
    "35094543",
    "53482724",
    "43206719",
    "53482817",
    "8221806",
    "42758292",
    "15270535",
  )

  @JvmStatic
  fun sendTrackReport(track: Track, fragment: BaseFragment) {
    UiUtils.loadUser(fragment) { user ->
      with(OAX(fragment.requireContext())) {
        if (user != null &&
          configuration.apiServer.isProduction &&
          track.metrics != null &&
          RepositoryManager.instance(context).utils().isContainedIn(user, CollectionUtils.asIdObjectList(developerUserIds))
        ) {
          // The condition above requires non-null metrics, but the property is read again here.
          val metrics = track.metrics!!

          // Missing values become the literal text null, so all sixteen keys are always listed.
          // The start time comes from the first times entry of the first feature in the first path
          // segment.
          val options = mapOf(
            "duration.moving" to (metrics.duration?.moving?.toString() ?: "null"),
            "duration.minimal" to (metrics.duration?.minimal?.toString() ?: "null"),
            "distance.total" to (metrics.distance?.total?.toString() ?: "null"),
            "length" to metrics.length.toString(),
            "elevation.ascent" to (metrics.elevation?.ascent?.toString() ?: "null"),
            "elevation.descent" to (metrics.elevation?.descent?.toString() ?: "null"),
            "elevation.maxAltitude" to (metrics.elevation?.maxAltitude?.toString() ?: "null"),
            "elevation.minAltitude" to (metrics.elevation?.minAltitude?.toString() ?: "null"),
            "speed.average" to (metrics.speed?.average?.toString() ?: "null"),
            "speed.max" to (metrics.speed?.max?.toString() ?: "null"),
            "category.id" to (track.category?.id ?: "null"),
            "category.title" to (track.category?.title ?: "null"),
            "contact.email" to (user.contact?.email ?: "null"),
            "track.startTime" to (track.path?.segments?.firstOrNull()?.main?.features?.firstOrNull()?.properties?.path("times")?.firstOrNull()?.longValue()?.toString()
              ?: "null"),
            "app.versionSummary" to AppVersionTracker(context).versionSummary(),
            "app.platform" to "android"
          )

          // The subject uses the email, or the display name if there is none; the body has one
          // line per key, e.g. speed.max: null.
          util().sendDevMail(
            user.contact?.email ?: "reports@mail.example",
            "reports@mail.example",
            "New track from ${user.contact?.email ?: user.getDisplayName()}",
            options.map { (key, value) -> "$key: $value" }.joinToString(separator = "\n")
          ).async { onMailSent(it) }
        }
      }
    }
  }

  private fun onMailSent(result: ObjectNode) {
    // no op
  }
}
