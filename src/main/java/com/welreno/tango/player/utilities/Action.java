/*
 * Callback that receives one value of type T; Event uses it for its listeners.
 */
package com.welreno.tango.player.utilities;

@Deprecated
public interface Action <T> {

    void invoke(T obj);
}
