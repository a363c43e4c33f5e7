package com.welreno.tango.player.views;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * A DefaultItemAnimator without the alpha cross-fade of change animations. A changed item (a
 * recent pose whose download progress or thumbnail moved on) keeps its view holder and is
 * re-bound in place instead of fading between an old and a new copy; adds, removes and moves
 * animate as in DefaultItemAnimator.
 */
public class NoAlphaDefaultItemAnimator extends DefaultItemAnimator {

    public NoAlphaDefaultItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
