// Stand-in for the store's in-app review flow: no store service answers here, so the flow gives
// up and the caller's fallback (the rate page) runs.
package sys

import android.app.Activity

class ReviewController {
    fun requestReview(activity: Activity, fallback: () -> Unit) {
        fallback()
    }
}

class ReviewFactory {
    fun create(): ReviewController = ReviewController()
}
