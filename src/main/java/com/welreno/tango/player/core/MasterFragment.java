/*
 * Runs a hand-made stack of child fragments in one container, kept on top of a fixed root
 * fragment. Pushing adds the new child and then hides what was under it: the root by setting its
 * view GONE, a child by detaching it, each after an optional hide animation. Popping removes the
 * top child and re-attaches or re-shows the one beneath. Each push and pop reports the stack size,
 * root excluded, through backStackUpdatedEvent. The list mFragments is the only stack record and
 * is saved and restored by index, so the child FragmentManager's own back stack is forbidden.
 */
package com.welreno.tango.player.core;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.welreno.tango.player.utilities.Event;

import java.util.ArrayList;
import java.util.List;

public abstract class MasterFragment extends HoloFragment {

    /**
     * Listeners receive getBackstackCount() after a push, pop or removal; the count never includes
     * the root fragment.
     */
    public final Event<Integer> backStackUpdatedEvent = new Event<>();

    /**
     * Bottom of the stack; it is never stored in mFragments and never detached, only hidden or
     * shown by view visibility.
     */
    protected ChildFragment mRootFragment;
    /**
     * Pushed children in order, the last entry being the visible top; the root is not in it, so an
     * empty list means the root is showing.
     */
    protected final List<ChildFragment> mFragments = new ArrayList<>();

    private static final String STATE_ROOT_FRAGMENT = "MasterFragment.root";
    /**
     * Prefix for per-index keys such as "MasterFragment.stack.0" and "MasterFragment.stack.1";
     * restore stops at the first missing index, so saved indices must run from 0 without gaps.
     */
    private static final String STATE_STACK_FRAGMENT = "MasterFragment.stack.";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getRootFragment is called on every create, restore included, so it must return non-null
        // even when a restored instance replaces its result below.
        this.mRootFragment = getRootFragment();
        if (this.mRootFragment == null) {
            throw new InvalidRootFragmentException("A MasterFragment's root fragment must not be null!");
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ROOT_FRAGMENT)) {
            // The child manager has already recreated the saved fragments, so the restored
            // instances replace the fresh root and rebuild the stack in its saved order.
            this.mRootFragment = (ChildFragment) fragmentManager.getFragment(savedInstanceState, STATE_ROOT_FRAGMENT);
            for (int i = 0; savedInstanceState.containsKey(STATE_STACK_FRAGMENT + i); i++) {
                mFragments.add((ChildFragment) fragmentManager.getFragment(savedInstanceState, STATE_STACK_FRAGMENT + i));
            }
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Only on a first create is the root added to the container; on restore the child
            // manager brings it back itself.
            transaction.add(getLayoutDomain(), this.mRootFragment);

            // commitAllowingStateLoss does not throw when state is already saved; the commit runs
            // asynchronously, which is why onSaveInstanceState flushes pending transactions.
            transaction.commitAllowingStateLoss();
        }

        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // No transaction in this class calls addToBackStack, so any change here means code
                // elsewhere pushed onto the child manager's back stack, which mFragments would not
                // reflect.
                throw new BackStackException("Attempted to add an item to this MasterFragment's back stack. MasterFragments manage their own back stack, you must not add items to this MasterFragment's child FragmentManager's back stack.");
            }
        });

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fragmentManager = getChildFragmentManager();
        // Flushes asynchronous commits so every fragment passed to putFragment below is actually
        // in the manager; putFragment throws IllegalStateException for a fragment that is not.
        fragmentManager.executePendingTransactions();
        fragmentManager.putFragment(outState, STATE_ROOT_FRAGMENT, mRootFragment);
        for (int i = 0; i < mFragments.size(); i++) {
            fragmentManager.putFragment(outState, STATE_STACK_FRAGMENT + i, mFragments.get(i));
        }
    }

    /**
     * Id of the container view that the root and every pushed child are added to.
     */
    protected abstract int getLayoutDomain();


    /**
     * Must return a non-null fragment; null makes onCreate throw InvalidRootFragmentException.
     */
    protected abstract ChildFragment getRootFragment();

    public void addFragment(final ChildFragment fragment) {
        // Captured before the push so the fragment being covered is known; null means the root is
        // the one covered.
        ChildFragment prevTop = peekTopFragment();

        // Pushed before the event fires so the reported count includes it; for example, root plus
        // one child becomes root plus two, reported as 2.
        mFragments.add(fragment);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(getLayoutDomain(), fragment);

        transaction.commitAllowingStateLoss();

        // The add animator is started in the same call as the hide of the covered fragment below,
        // so both animations play together when both exist.
        Animator addAnimator = fragment.getAddAnimator();
        if (addAnimator != null) {
            addAnimator.start();
        }

        //hide the top exisintg fragment
        if (prevTop == null) {
            //root fragment
            hideRootFragment();
        } else {
            //hide the top most fragment
            executeHideFragment(prevTop);
        }

        backStackUpdatedEvent.invoke(getBackstackCount());
    }

    //region Root Fragment

    protected void hideRootFragment() {
        // The root is hidden by visibility rather than detach, so its view and state stay alive
        // for when the stack empties again.
        final Animator hideAnimator = mRootFragment.getHideAnimator();
        if (hideAnimator == null) {
            //just set visibility gone
            if (mRootFragment.getView() != null) {
                mRootFragment.getView().setVisibility(View.GONE);
            }
        } else {
            // Visibility changes only when the animation ends, so the root stays on screen while
            // it animates out.
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mRootFragment.getView() != null) {
                        mRootFragment.getView().setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            //start
            hideAnimator.start();
        }
    }

    protected void showRootFragment() {
        final Animator showAnimator = mRootFragment.getShowAnimator();

        // Made visible before the show animation starts so the animation can be seen; the end
        // listener sets it visible again.
        if (mRootFragment.getView() != null) {
            mRootFragment.getView().setVisibility(View.VISIBLE);
        }

        if (showAnimator != null) {
            showAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mRootFragment.getView() != null) {
                        mRootFragment.getView().setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            //start
            showAnimator.start();
        }
    }

    //endregion

    protected void removeFragment(final ChildFragment childFragment) {
        // Removing the top needs the full pop so the fragment beneath is shown again; a deeper
        // entry is only dropped from the list.
        if (childFragment.equals(peekTopFragment())) {
            popBackStack();
        } else {
            mFragments.remove(childFragment);
        }
        // When popBackStack ran, it has already fired this event, so listeners receive the same
        // count a second time.
        backStackUpdatedEvent.invoke(getBackstackCount());
    }

    //region Stack management


    protected ChildFragment peekTopFragmentInclRoot() {
        // Falls back to the root when no child is pushed, so after onCreate the result is never
        // null.
        return peekTopFragment() != null ? peekTopFragment() : mRootFragment;
    }

    protected ChildFragment peekTopFragment() {
        return mFragments.size() > 0 ? mFragments.get(mFragments.size() - 1) : null;
    }

    /**
     * Changes only the list; callers run the remove transaction and show the new top themselves.
     */
    protected ChildFragment popFragment() {
        ChildFragment fragment = null;
        if (mFragments.size() > 0) {
            fragment = mFragments.get(mFragments.size() - 1);
            mFragments.remove(fragment);
        }
        return fragment;
    }

    protected void popAllFragments() {
        ChildFragment top = peekTopFragment();

        if (top != null) {
            // Only the current top gets a remove transaction; the entries beneath were detached
            // when they were covered.
            executeRemoveFragment(top);
        }
        mFragments.clear();
        // The root is shown right away, while the top's removal may still be waiting for its
        // remove animator to end.
        showRootFragment();
        backStackUpdatedEvent.invoke(getBackstackCount());
    }

    /**
     * Pops all fragments from the stack upto a particular fragment tag. The newest fragment will be shown at the end of this call.
     *
     * @param toTag A tag belonging to a {@link ChildFragment} in the current stack; a tag not in
     *              the stack pops every fragment and shows the root.
     */
    public void popBackStack(String toTag) {
        // Captured before the loop empties the list from the top; for example, stack A, B, C with
        // toTag "B" pops C, then pops B and stops, leaving A as the new top.
        ChildFragment top = peekTopFragment();

        while (mFragments.size() > 0) {
            ChildFragment nextTop = popFragment();
            if (nextTop.getTag() != null && nextTop.getTag().equals(toTag)) {
                break;
            }
        }

        // An empty stack has nothing to remove or show, so no transaction runs and no event fires.
        if (top == null) {
            return;
        }

        ChildFragment newTop = peekTopFragment();

        executeRemoveFragment(top);


        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A child new top was detached when it was covered, so it is re-attached; an emptied stack
        // shows the root instead.
        if (newTop == null) {
            //show root
            showRootFragment();

        } else {
            //show new top
            transaction.attach(newTop);

            Animator showAnimator = newTop.getShowAnimator();
            if (showAnimator != null) {
                showAnimator.start();
            }
        }

        // This attach commit runs now, even while the old top's removal waits on its animator.
        transaction.commitAllowingStateLoss();
        backStackUpdatedEvent.invoke(getBackstackCount());
    }

    public boolean popBackStack() {
        // Returns false and changes nothing when only the root is showing.
        ChildFragment top = popFragment();
        if (top == null) {
            return false;
        } else {
            // Read after the pop, so this is the fragment directly beneath the removed one, or
            // null when the root is next.
            ChildFragment newTop = peekTopFragment();

            executeRemoveFragment(top);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (newTop == null) {
                //show root
                showRootFragment();
            } else {
                //show new top
                transaction.attach(newTop);
                Animator showAnimator = newTop.getShowAnimator();
                if (showAnimator != null) {
                    showAnimator.start();
                }
            }

            transaction.commitAllowingStateLoss();
            backStackUpdatedEvent.invoke(getBackstackCount());
            return true;
        }

    }

    //endregion

    //region Instance Management

    private void executeHideFragment(ChildFragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Detach keeps the fragment in the manager but tears down its view; the transaction is
        // built now and committed only after the hide animation, so the view stays on screen while
        // animating.
        transaction.detach(fragment);

        final Animator hideAnimator = fragment.getHideAnimator();
        if (hideAnimator == null) {
            //just detach
            transaction.commitAllowingStateLoss();
        } else {
            //detach after hide animator
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    transaction.commitAllowingStateLoss();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            //start
            hideAnimator.start();
        }
    }

    private void executeRemoveFragment(ChildFragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);

        // A null animator removes the fragment at once; otherwise it stays in the manager until
        // its remove animation ends.
        final Animator removeAnimator = fragment.getRemoveAnimator();
        if (removeAnimator == null) {
            //just remove
            transaction.commitAllowingStateLoss();
        } else {
            //remove after remove animator
            removeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Runs after the animation, possibly after state was saved, so state loss is
                    // allowed.
                    transaction.commitAllowingStateLoss();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            //start
            removeAnimator.start();
        }
    }

    //endregion

    //region Dependent members

    public int getBackstackCount() {
        // Counts pushed children only; for example, root plus two children gives 2, and root alone
        // gives 0.
        return mFragments.size();
    }

    //endregion


    //region Lifetime

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The stack list and every listener of backStackUpdatedEvent are dropped along with the
        // fragment.
        mFragments.clear();
        backStackUpdatedEvent.clear();
    }

    //endregion

    //region Exceptions

    public static class InvalidRootFragmentException extends RuntimeException {

        /**
         * Thrown from onCreate when getRootFragment returns null.
         */
        public InvalidRootFragmentException(String message) {
            super(message);
        }
    }

    public static class BackStackException extends RuntimeException {

        /**
         * Thrown from the child manager's back-stack listener whenever that back stack changes.
         */
        public BackStackException(String message) {
            super(message);
        }
    }

    //endregion

}
