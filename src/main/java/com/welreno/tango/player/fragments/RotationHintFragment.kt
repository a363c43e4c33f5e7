/*
 * Shows a looping hint in which a hand view and a circle view each play an inflated AnimatorSet
 * that restarts itself when it ends. The sets live in fields, so a recreated view reuses them:
 * onCreateView clears their old listeners, points them at the new views and starts them.
 * onDestroyView stops the loop, and it must remove the listeners before it cancels.
 */
package com.welreno.tango.player.fragments

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.welreno.holo.android.R

class RotationHintFragment : Fragment() {
    /**
     * Both sets stay null until the first onCreateView and then outlive view recreation.
     */
    private var handAnimation: AnimatorSet? = null
    private var circleAnimation: AnimatorSet? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_rotation_hint_layout, container, false)
        val hand = view.findViewById<View>(R.id.hint_hand)
        val circle = view.findViewById<View>(R.id.hint_circle)
        // The cast requires the animator resource to inflate to an AnimatorSet, otherwise a
        // ClassCastException is thrown.
        handAnimation = handAnimation ?: AnimatorInflater.loadAnimator(context, R.animator.hint_rotation_hand) as AnimatorSet
        circleAnimation = circleAnimation ?: AnimatorInflater.loadAnimator(context, R.animator.hint_rotation_hand) as AnimatorSet

        // Each animation resets its view and restarts when it ends, so the hint loops.
        handAnimation?.removeAllListeners()
        // Clearing first drops a listener tied to the previous view, so recreation never stacks
        // restarting listeners.
        handAnimation?.setTarget(hand)
        handAnimation?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                reset(hand)
                animator.start()
            }
        })

        circleAnimation?.removeAllListeners()
        circleAnimation?.setTarget(circle)
        circleAnimation?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                reset(circle)
                animator.start()
            }
        })

        circleAnimation?.start()
        handAnimation?.start()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling ends the set and calls onAnimationEnd, so a listener left in place would
        // restart the animation on a destroyed view.
        handAnimation?.removeAllListeners()
        handAnimation?.cancel()
        circleAnimation?.removeAllListeners()
        circleAnimation?.cancel()
    }

    /**
     * findViewById returns null when the id is missing, and then nothing is reset.
     */
    private fun reset(view: View?) {
        if (view != null) {
            view.translationX = 0f
            view.scaleY = 1f
            view.scaleX = 1f
            view.alpha = 1f
        }
    }

    companion object {
        @JvmStatic
        val TAG = "RotationHintFragment"
        @JvmStatic
        fun newInstance(): RotationHintFragment {
            return RotationHintFragment()
        }
    }
}
