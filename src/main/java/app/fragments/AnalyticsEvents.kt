package app.fragments

import android.app.Application
import androidx.fragment.app.Fragment
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.analytics.FilterType

object AnalyticsEvents {
  @JvmStatic
  fun onAppStart() {
    // no op
  }

  @JvmStatic
  fun onAppStop() {
    // no op
  }

  @JvmStatic
  fun initAnalytics(application: Application) {
    // no op
  }

  @JvmStatic
  fun trackOoiOpened(ooiType: OoiType) {
    // no op
  }

  @JvmStatic
  fun trackOoiDuration(ooiType: OoiType, duration: Double) {
    // no op
  }

  @JvmStatic
  fun trackOoiLoadTime(ooiType: OoiType, duration: Double) {
    // no op
  }

  @JvmStatic
  fun trackMapOpened(mapName: String) {
    // no op
  }

  @JvmStatic
  fun trackMapDuration(mapName: String, duration: Double) {
    // no op
  }

  @JvmStatic
  fun trackMapLoadTime(mapName: String, duration: Double) {
    // no op
  }

  @JvmStatic
  fun trackSearchStarted() {
    // no op
  }

  @JvmStatic
  fun trackSearchResult(keyword: String?, suggestion: String?) {
    // no op
  }

  @JvmStatic
  fun trackSearchSuggestion(keyword: String?, suggestion: String?) {
    // no op
  }

  @JvmStatic
  fun trackFilterSelected(type: FilterType) {
    // no op
  }

  @JvmStatic
  fun trackFilterCleared(type: FilterType) {
    // no op
  }

  @JvmStatic
  fun trackOfflineMode() {
    // no op
  }

  @JvmStatic
  fun trackNotificationToggle(isEnabled: Boolean) {
    // no op
  }

  @JvmStatic
  fun trackOrientation(orientation: String) {
    // no op
  }

  @JvmStatic
  fun trackLowMemory() {
    // no op
  }

  @JvmStatic
  fun trackAppUpdate() {
    // no op
  }

  @JvmStatic
  fun trackScreenView(screenName: String) {
    // no op
  }

  /**
   * Both arguments may be null; nothing is read from them.
   */
  @JvmStatic
  fun trackFragmentView(screenName: String?, fragment: Fragment?) {
    // no op
  }

  @JvmStatic
  fun trackAppForeground() {
    // no op
  }

  @JvmStatic
  fun trackAppBackground() {
    // no op
  }

  @JvmStatic
  fun trackOnboardingDone() {
    // no op
  }

  @JvmStatic
  fun trackLogout() {
    // no op
  }

  @JvmStatic
  fun trackFirstLaunch() {
    // no op
  }

  @JvmStatic
  fun trackSwitchToggled(title: String, isChecked: Boolean) {
    // no op
  }

  @JvmStatic
  fun trackMenuOpened() {
    // no op
  }

  @JvmStatic
  fun trackMenuClosed() {
    // no op
  }

  @JvmStatic
  fun trackPageTitle(title: String?) {
    // no op
  }

  @JvmStatic
  fun trackLinkOpened(category: String?, url: String?) {
    // no op
  }

  @JvmStatic
  fun trackSessionStart() {
    // no op
  }

  @JvmStatic
  fun trackItemSelected(type: String, categoryId: String?, id: String, name: String) {
    // no op
  }

  @JvmStatic
  fun trackItemFavorited(type: String, categoryId: String?, id: String, name: String) {
    // no op
  }

  @JvmStatic
  fun trackItemUnfavorited(type: String, categoryId: String?, id: String, name: String) {
    // no op
  }

  @JvmStatic
  fun trackItemOpened(type: String, categoryId: String?, id: String, name: String) {
    // no op
  }

  @JvmStatic
  fun trackItemViewed(type: String, categoryId: String?, id: String, name: String) {
    // no op
  }

  @JvmStatic
  fun trackObjectOpened(id: String, name: String) {
    // no op
  }

  @JvmStatic
  fun trackObjectSaved(id: String, name: String) {
    // no op
  }

  @JvmStatic
  fun trackObjectDeleted(id: String, name: String) {
    // no op
  }

  fun trackShareContent(id: String, name: String, type: String, categoryId: String?, platformName: String) {
    // no op
  }

  @JvmStatic
  fun trackSupportOpened() {
    // no op
  }

  @JvmStatic
  fun trackSupportQuerySent() {
    // no op
  }

  @JvmStatic
  fun trackSignUpStarted(signUpMethod: String) {
    // no op
  }

  @JvmStatic
  fun trackSignUpCompleted(signUpMethod: String) {
    // no op
  }

  @JvmStatic
  fun trackLoginStarted() {
    // no op
  }

  @JvmStatic
  fun trackPurchaseStarted() {
    // no op
  }

  fun trackPurchaseCompleted() {
    // no op
  }

  fun trackFirstRun() {
    // no op
  }

  fun trackAppExit() {
    // no op
  }

  /**
   * Marked unused because no Kotlin caller may reference it; it still must keep this signature for
   * any Java caller.
   */
  @Suppress("unused")
  @JvmStatic
  fun trackMainCreated(activity: MainActivity) {
    // no op
  }

  @Suppress("unused")
  @JvmStatic
  fun trackMainResumed(activity: MainActivity) {
    // no op
  }

  fun trackNetworkChanged() {
    // no op
  }

  @JvmStatic
  fun trackCustomEvent(eventName: String) {
    // no op
  }

  /**
   * The tags are ignored, and every call returns a new StackedLogger, so loggers are not shared
   * between callers.
   */
  @JvmStatic
  fun createLogger(vararg logTagsToRecord: String): Logger = StackedLogger()

  fun trackTutorialShown() {
    // no op
  }

  fun trackTutorialSkipped() {
    // no op
  }
}
