package com.welreno.tango.player.unity;

/** Defined interfaces for native components of MonoBehaviours. Making it easier to auto complete common methods of the MonoBehaviour */
public interface NativeMonoBehaviour {
    void transformSetPosition(float x, float y, float z);
    void transformSetRotation(float x, float y, float z);
    void transformSetRotation(float x, float y, float z, float w);
    void transformSetScale(float x, float y, float z);
}
