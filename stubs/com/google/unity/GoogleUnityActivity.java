// Stands in for com.google.unity.GoogleUnityActivity, the activity that hosts the Unity player: it shows
// the app layout main_activity with a (non-rendering) UnityPlayer behind it and forwards its lifecycle.
package com.google.unity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.welreno.holo.android.R;
import com.welreno.tango.player.core.HoloActivity;

public class GoogleUnityActivity extends HoloActivity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // The scene sits under the app's views, filling the content frame.
        mUnityPlayer = new UnityPlayer(this);
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(mUnityPlayer, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mUnityPlayer != null) {
            mUnityPlayer.resume();
        }
    }

    @Override
    protected void onPause() {
        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
        }
        super.onDestroy();
    }
}
