/*
 * Notifies listeners of a value. Listeners added with register stay until removed, while those
 * added with registerSingle run on the next invoke only. invoke copies both sets, empties the
 * single-shot set, and then calls each listener. A listener that throws is dropped from the
 * persistent set and logged, and the rest still run.
 */
package com.welreno.tango.player.utilities;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public class Event <T> {

    private final Set<Action<T>> mActions = new HashSet<>();
    private final Set<Action<T>> mActionsSingle = new HashSet<>();

    public void register(Action<T> a) {
        mActions.add(a);
    }

    public void registerSingle(Action<T> a) {
        mActionsSingle.add(a);
    }

    public void deregister(Action<T> a) {
        mActions.remove(a);
    }

    public void invoke() {
        invoke(null);
    }

    public void invoke(T obj) {
        // Working from a copy means a listener can register or deregister during invoke without
        // disturbing the loop.
        List<Action> act = new ArrayList<>();
        for (Action a : mActions) {
            act.add(a);
        }
        for (Action a : mActionsSingle) {
            act.add(a);
        }
        mActionsSingle.clear();

        for (Action<T> a : act) {
            try {
                a.invoke(obj);
            } catch (Exception e) {
                mActions.remove(a);
                Log.e("NOTIFICATION", "Notification Error", e);
            }
        }
    }

    public void clear() {
        mActions.clear();
        mActionsSingle.clear();
    }
}
