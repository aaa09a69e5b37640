package loading

/**
 * Loading signals of the photo lists. A fast-scroll thumb drag jumps through pages that may not
 * be loaded yet, so the list is told when such a stretch starts and ends.
 */
object LoadingController {

    interface SearchResultsViewListener {
        fun onLoadingStarted()
        fun onLoadingFinished()
    }
}
