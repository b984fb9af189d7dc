package viewmodel

/**
 * The track recorder's state as the screen shows it.
 */
class RecordingViewModel {

    /** Whether something is being loaded, and how the last load ended. */
    enum class LoadState { IDLE, BUSY, ERROR }
}
