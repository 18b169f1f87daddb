package anim

import yo.app.R

/** Panel slide animations; android.app fragments take animator resources. */
object Anims {
    val enter: Int = R.animator.fragment_enter
    val exit: Int = R.animator.fragment_exit
}
