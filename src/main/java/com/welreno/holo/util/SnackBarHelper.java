/*
 * Shows styled Snackbars anchored to a view, each for LENGTH_LONG. Every overload builds the
 * Snackbar and may attach an action and a callback. It then passes the Snackbar through setup for
 * the app's background and action colours, shows it, and returns it so callers can dismiss or
 * adjust it.
 */
package com.welreno.holo.util;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.welreno.holo.android.R;

/**
 * SnackBar's Helper for easy access
 */

public class SnackBarHelper {

  private SnackBarHelper() {
    // Empty
  }

  @UiThread
  public static Snackbar showSnackbar(@NonNull View view, @NonNull CharSequence message) {
    Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
    SnackBarHelper.setup(snackbar).show();
    return snackbar;
  }

  @UiThread
  public static Snackbar showSnackbar(@NonNull View view, @StringRes int message) {
    // The string resource is resolved with the anchor view's context before delegating.
    return showSnackbar(view, view.getContext().getString(message));
  }

  @UiThread
  public static Snackbar showSnackbar(@NonNull View view, String message, @StringRes int actionLabel, @NonNull View.OnClickListener actionListener, @NonNull BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
    Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
    snackbar.setAction(actionLabel, actionListener);
    snackbar.addCallback(callback);
    SnackBarHelper.setup(snackbar).show();
    return snackbar;
  }

  @UiThread
  public static Snackbar showSnackbar(@NonNull View view, @StringRes int message, @StringRes int actionLabel, @NonNull View.OnClickListener actionListener, @NonNull BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
    // The message is resolved to text here, so the action label stays a resource id for setAction.
    return showSnackbar(view, view.getContext().getString(message), actionLabel, actionListener, callback);
  }

  @UiThread
  public static Snackbar showSnackbar(@NonNull View view, @StringRes int message, @StringRes int actionLabel, @NonNull View.OnClickListener actionListener) {
    // Unlike the other resource overloads, this one passes the message id straight to
    // Snackbar.make, which resolves it itself.
    Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
    snackbar.setAction(actionLabel, actionListener);
    SnackBarHelper.setup(snackbar).show();
    return snackbar;
  }

  @UiThread
  public static Snackbar setup(@NonNull Snackbar snackbar) {
    // Colours the bar's own view from a colour resource and the action text with a resolved
    // colour. It returns the same instance so calls can be chained.
    snackbar.getView().setBackgroundResource(R.color.snackbar_background_color);
    snackbar.setActionTextColor(ContextCompat.getColor(snackbar.getContext(), R.color.snackbar_action_color));
    return snackbar;
  }

}
