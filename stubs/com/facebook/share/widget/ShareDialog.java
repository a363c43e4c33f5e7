// Stands in for the Facebook SDK's com.facebook.share.widget.ShareDialog. There is no Facebook app or web
// dialog here: each show() is recorded (content and mode) for a run or a test to read.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {

    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    /** One share the app asked the dialog to show. */
    public static final class Shown {
        public final Activity activity;
        public final ShareContent content;
        public final Mode mode;

        Shown(Activity activity, ShareContent content, Mode mode) {
            this.activity = activity;
            this.content = content;
            this.mode = mode;
        }
    }

    private static final List<Shown> shown = new ArrayList<>();

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareContent content, Mode mode) {
        synchronized (shown) {
            shown.add(new Shown(activity, content, mode));
        }
    }

    /** The shares shown so far, oldest first (a copy). */
    public static List<Shown> getShown() {
        synchronized (shown) {
            return Collections.unmodifiableList(new ArrayList<>(shown));
        }
    }

    public static void clearShown() {
        synchronized (shown) {
            shown.clear();
        }
    }
}
