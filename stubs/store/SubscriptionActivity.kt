// Stand-in for the store's subscription screen: nothing can be bought, so closing it returns
// RESULT_CANCELED (unpaid).
package store

import android.app.Activity

class SubscriptionActivity : Activity()
