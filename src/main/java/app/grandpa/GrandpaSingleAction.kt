/*
 * Plays one short grandpa action, chosen by actionIndex as state 2000 + actionIndex. Door actions
 * (2000, 2003, 2004, 2005) are queued alone. For these, changeState shows the character beside nav
 * point 2 and starts his animation together with the matching door animation. Once track 0
 * finishes, updateState hides him again and requests state 3. Any other action walks a nav-graph
 * route to a random location, or to point 20 for feeding, performs the action and walks the same
 * route back. The candle action also relights the character on every tick, using the track's
 * progress, the sky brightness and the landscape light model.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import app.character.getHome
import app.character.getLandscape
import color.ColorMath
import color.ColorTransformUtils
import debug.DebugFlags
import math.ColorTransform
import math.MathUtils
import math.Vector2
import math.Vector3
import rs.core.log

class GrandpaSingleAction(
    controller: SceneController,
    actor: Actor,
    private val actionIndex: Int,
    randomIndex: Int = 0
) : GrandpaScene("grandpa_single_action", controller, actor, randomIndex) {
    /**
     * Indexed by state - 2000: 2000 fist, 2001 feed_chicken, 2002 schaman, 2003 gun, 2004
     * peep_out, 2005 peep_out_candle. The order must match these state numbers.
     */
    private val anims = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken", "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle"
    )
    /**
     * Re-armed each time state 2001 starts and cleared after the first feed, so each feeding run
     * feeds the chickens once.
     */
    private var feedPending = true

    override fun changeState(state: Int, from: Int) {
        if (DebugFlags.enabled && isLogEnabled()) log("===${this.target.name}.setState(${getStateName(state)}, $from)")
        if (state < 2000) {
            super.changeState(state, from)
            return
        }

        setCurrentState(state)
        setCurrentStateArg(from)

        when (state) {
            // Door actions place him at nav point 2 shifted by -65 in x and +2 in z, at height -7.
            // He is marked as being at location 2 and stopped, so the action starts in place
            // without a walk.
            2000, 2003, 2004, 2005 -> {
                val p = getNavGraph().getPoint(2).getPosition()
                target.worldX = p.xy()[0]-65f;
                target.worldY = -7f;
                target.worldZ = p.xy()[1]+2f

                setLocationIndex(2)
                stopMovement()
                target.visible = true

                getTrackAnims()[0] = ""
                startAnimation(0, anims[state - 2000], false)
                // The door plays the matching animation and then "idle". Of the states reaching
                // this branch, only 2000 falls to "shake one's fist".
                getHome().getDoor().playAnimation(
                    when (state) {
                        2003 -> "go out with a gun"
                        2004 -> "peep_out"
                        2005 -> "peep_out_candle"
                        else -> "shake one's fist"
                    }, getAnimationSpeed()
                )
                getHome().getDoor().playAnimation("idle", getAnimationSpeed(), true)
                val v = getVelocity()
                val dv = Vector2(0f)
                v.xyz()[0] = dv.xy()[0];
                v.xyz()[2] = dv.xy()[1]
            }
            // Feeding starts where he stands, after the walk. Re-arming feedPending lets
            // updateState feed again in this run.
            2001 -> {
                feedPending = true
                startAnimation(0, anims[state - 2000], false)
            }
        }
    }

    /**
     * Every name in anims resolves to "rotation/0" in both directions; back is ignored for them.
     */
    override fun resolveWalkAnim(walkAnim: String, back: Boolean): String? {
        for (a in anims) if (walkAnim == a) return "rotation/0"
        return super.resolveWalkAnim(walkAnim, back)
    }

    /**
     * Door animations cut in with zero mix time. feed_chicken, schaman and every other name keep
     * the base mix duration.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return when (next) {
            anims[0], anims[3], anims[4], anims[5] -> 0f
            else -> super.getMixDuration(cur, next)
        }
    }

    /**
     * Adds nothing, because onInitialize already queued the whole run, ending in state 5.
     */
    override fun chooseNextAction() {}

    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "FIST"
            2001 -> "FEED_CHICKEN"
            2003 -> "GUN"
            2004 -> "PEEP OUT"
            2005 -> "PEEP OUT CANDLE"
            else -> super.getStateName(state)
        }
    }

    /**
     * He starts hidden at nav point 2 shifted 2 units in z; changeState makes him visible for door
     * actions.
     */
    override fun onInitialize() {
        val p = getNavGraph().getPoint(2).getPosition()
        target.worldX = p.xy()[0]
        target.worldZ = p.xy()[1] + 2f
        target.visible = false
        val locations = listOf(9, 0, 1, 3)
        var state = 2000 + actionIndex
        enqueueState(1001, 0)
        enqueueState(1002, 0)
        // Door actions skip walking and go straight to their state.
        if (listOf(2000, 2003, 2004, 2005).contains(state)) {
            enqueueState(state, 0)
        } else {
            var position = locations.random()
            // Feeding always goes to point 20, whatever location was drawn.
            if (state == 2001) position = 20
            val route = getNavGraph().findPath(getLocationIndex(), position)

            addState(18)
            addState(501)

            // Moves start at index 1 on the way out, and index 0 is the last stop on the way back.
            // For route [2, 7, 20] this queues moves to 7 and 20, then 7 and 2; a one-node route
            // queues no moves.
            for (i in 1..<route.size) enqueueState(1, route[i])

            addState(state)
            // Feeding is queued twice. Because changeState re-arms feedPending each time, the
            // chickens are fed twice.
            if (state == 2001) addState(state)

            // Walk the same route back
            for (i in route.size - 2 downTo 0) enqueueState(1, route[i])

            addState(18)
            enqueueState(500, 0)
        }
        // State 5 ends every run, door actions included.
        enqueueState(5, 0)
        super.onInitialize()
    }

    override fun updateState(dt: Long) {
        super.updateState(dt)
        // dt is in milliseconds; 16 ms becomes 0.016 s.
        val sdt = dt * 1e-3f
        when (getCurrentState()) {
            2000, 2003, 2004 -> {
                val entry = getTrackEntries()[0]
                // A missing or finished entry ends the door action. He is moved back to nav point
                // 2 at height 0, hidden, and state 3 is requested.
                if (entry == null || entry.isComplete) {
                    val p = getNavGraph().getPoint(2).getPosition()
                    target.worldX = p.xy()[0]; target.worldY = 0f; target.worldZ = p.xy()[1]
                    target.visible = false
                    requestState(3)
                }
            }
            2001 -> {
                val entry = getTrackEntries()[0]
                // Feeds once progress passes 15%. With a 2 s track this happens at 0.31 s (0.155).
                // A null entry skips the feed, but the track is still advanced.
                if (feedPending && entry != null && entry.trackTime / entry.trackDuration > 0.15f) {
                    getHome().getChickens().feed(25)
                    feedPending = false
                }
                updateTrack(0, sdt)
            }
            2005 -> {
                val entry = getTrackEntries()[0]
                // With no track entry the candle action ends at once, skipping the reset and the
                // color step below.
                if (entry == null) {
                    requestState(3)
                } else if (entry.isComplete) {
                    val p = getNavGraph().getPoint(2).getPosition()
                    target.worldX = p.xy()[0]; target.worldY = 0f; target.worldZ = p.xy()[1]
                    target.visible = false
                    // Only a completed candle action calls applyColorTransform before leaving.
                    applyColorTransform()
                    requestState(3)
                } else {
                    // t is track progress from 0 to 1. p is the candle intensity, used as the
                    // alpha of the warm color (1, 0.6, 0.1).
                    val t = entry.trackTime / entry.trackDuration
                    // Candle light fades in at the start, fades out at the end and flickers
                    val p = MathUtils.ramp(t, 0f, 0.11818182f) * MathUtils.ramp(t, 1f, 0.8954545f) *
                            ColorMath.flicker(getTime(), 30f, 0.25f)
                    val target2 = ColorTransform(1f, 0.6f, 0.1f, p)
                    // normalColor, the sky brightness, is passed to mix along with the tinted and
                    // saved transforms.
                    val normalColor = ColorMath.brightness(getLandscape().getLightModel().sky.getColor())
                    val rsc = getSpineObject().requestColorTransform()
                    // The copy is taken before applyLight is called with rsc and the character's
                    // distance, so mix receives the transform as it was before lighting.
                    val tempColor = ColorTransformUtils.copy(
                        rsc
                    )
                    getLandscape().getLightModel().applyLight(rsc, target.distanceMeters, "light")
                    // The body tint is the warm color multiplied by p and then halved, with alpha
                    // 1. At p = 1 it is (0.5, 0.3, 0.05); at p = 0.4 it is (0.2, 0.12, 0.02).
                    getSpineObject().colorTransform = ColorTransformUtils.mix(
                        ColorTransformUtils.tint(
                            rsc, ColorTransform(
                                Vector3(
                                    Vector3(
                                        Vector3(target2.rgba()[0], target2.rgba()[1], target2.rgba()[2]).xyz()[0] * target2.rgba()[3],
                                        Vector3(
                                            target2.rgba()[0],
                                            target2.rgba()[1],
                                            target2.rgba()[2]
                                        ).xyz()[1] * target2.rgba()[3],
                                        Vector3(
                                            target2.rgba()[0],
                                            target2.rgba()[1],
                                            target2.rgba()[2]
                                        ).xyz()[2] * target2.rgba()[3]
                                    ).xyz()[0] * 0.5f,
                                    Vector3(
                                        Vector3(target2.rgba()[0], target2.rgba()[1], target2.rgba()[2]).xyz()[0] * target2.rgba()[3],
                                        Vector3(
                                            target2.rgba()[0],
                                            target2.rgba()[1],
                                            target2.rgba()[2]
                                        ).xyz()[1] * target2.rgba()[3],
                                        Vector3(
                                            target2.rgba()[0],
                                            target2.rgba()[1],
                                            target2.rgba()[2]
                                        ).xyz()[2] * target2.rgba()[3]
                                    ).xyz()[1] * 0.5f,
                                    Vector3(
                                        Vector3(target2.rgba()[0], target2.rgba()[1], target2.rgba()[2]).xyz()[0] * target2.rgba()[3],
                                        Vector3(
                                            target2.rgba()[0],
                                            target2.rgba()[1],
                                            target2.rgba()[2]
                                        ).xyz()[1] * target2.rgba()[3],
                                        Vector3(
                                            target2.rgba()[0],
                                            target2.rgba()[1],
                                            target2.rgba()[2]
                                        ).xyz()[2] * target2.rgba()[3]
                                    ).xyz()[2] * 0.5f
                                ), 1f
                            )
                        ), tempColor, normalColor
                    )
                    // The whole-object transform is applied first; the candle, flame and glare
                    // slots then get their own tints.
                    getSpineObject().applyColorTransform()
                    // Candle and flame get a uniform 1.75 tint with alpha p, so p = 0.5 gives
                    // alpha 0.5.
                    getSpineObject().setSlotColorTransform(
                        "candle",
                        ColorTransformUtils.tint(
                            rsc, ColorTransform(
                                Vector3(1.75f),
                                target2.rgba()[3]
                            )
                        ), true
                    )
                    getSpineObject().setSlotColorTransform(
                        "flame",
                        ColorTransformUtils.tint(
                            rsc, ColorTransform(
                                Vector3(1.75f),
                                target2.rgba()[3]
                            )
                        ), true
                    )
                    // The glare uses the warm color times 1.75, which is (1.75, 1.05, 0.175), with
                    // alpha 0.6 × p; p = 0.5 gives alpha 0.3.
                    getSpineObject().setSlotColorTransform(
                        "fx_0003_glare_2",
                        ColorTransformUtils.tint(
                            rsc, ColorTransform(
                                Vector3(
                                    Vector3(
                                        target2.rgba()[0], target2.rgba()[1], target2.rgba()[2]
                                    ).xyz()[0] * 1.75f,
                                    Vector3(
                                        target2.rgba()[0],
                                        target2.rgba()[1],
                                        target2.rgba()[2]
                                    ).xyz()[1] * 1.75f,
                                    Vector3(
                                        target2.rgba()[0],
                                        target2.rgba()[1],
                                        target2.rgba()[2]
                                    ).xyz()[2] * 1.75f
                                ),
                                target2.rgba()[3] * 0.6f
                            )
                        ), true
                    )
                }
            }
        }
    }

    companion object
}
