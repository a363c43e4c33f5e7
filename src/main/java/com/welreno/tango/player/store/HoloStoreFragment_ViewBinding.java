/*
 * Binds the store fragment's menu title, close/back button and menu bar from an inflated view, and
 * routes the button's clicks to onBackClick through a debouncing listener. Unbinding clears those
 * fields and the listener, and a second unbind throws.
 */
package com.welreno.tango.player.store;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welreno.holo.android.R;

public class HoloStoreFragment_ViewBinding<T extends HoloStoreFragment> implements Unbinder {
    protected T target;

    /**
     * Keeps the button so that unbind can remove its click listener.
     */
    private View view2131296637;

    @UiThread
    public HoloStoreFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.vMenuTitle = Utils.findRequiredViewAsType(source, R.id.store_menu_title, "field 'vMenuTitle'", TextView.class);
        view = Utils.findRequiredView(source, R.id.store_menu_close_back, "field 'vCloseBackButton' and method 'onBackClick'");
        target.vCloseBackButton = view;
        view2131296637 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackClick();
            }
        });
        target.vMenubar = Utils.findRequiredView(source, R.id.store_menu_bar, "field 'vMenubar'");
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind has already run.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        target.vMenuTitle = null;
        target.vCloseBackButton = null;
        target.vMenubar = null;

        view2131296637.setOnClickListener(null);
        view2131296637 = null;

        this.target = null;
    }
}
