// Stands in for Unity's com.unity3d.player.UnityPlayer (the engine's player view): no engine and no
// rendering; UnitySendMessage records each message, in order, for a run or a test to read.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** One message the app sent to the scene: a GameObject, a method on it and its argument. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String argument;

        Message(String gameObject, String method, String argument) {
            this.gameObject = gameObject;
            this.method = method;
            this.argument = argument;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(\"" + argument + "\")";
        }
    }

    private static final List<Message> sentMessages = new ArrayList<>();

    private boolean paused = true;
    private boolean quit;

    public UnityPlayer(Context context) {
        super(context);
    }

    /** Sends a message to a method of a GameObject in the scene; here it is recorded. */
    public static void UnitySendMessage(String gameObject, String method, String argument) {
        synchronized (sentMessages) {
            sentMessages.add(new Message(gameObject, method, argument));
        }
    }

    /** The messages sent so far, oldest first (a copy). */
    public static List<Message> getSentMessages() {
        synchronized (sentMessages) {
            return Collections.unmodifiableList(new ArrayList<>(sentMessages));
        }
    }

    /** Forgets the messages sent so far. */
    public static void clearSentMessages() {
        synchronized (sentMessages) {
            sentMessages.clear();
        }
    }

    /** The host activity forwards its pause here. */
    public void pause() {
        paused = true;
    }

    /** The host activity forwards its resume here; a player that has quit stays stopped. */
    public void resume() {
        if (!quit) {
            paused = false;
        }
    }

    /** The host activity forwards its destruction here; the player stops for good. */
    public void quit() {
        quit = true;
        paused = true;
    }

    /** Whether the scene would be running now (resumed and not quit). */
    public boolean isRunning() {
        return !paused && !quit;
    }
}
