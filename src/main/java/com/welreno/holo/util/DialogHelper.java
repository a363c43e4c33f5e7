/*
 * Builds and shows AlertDialogs styled with the app's AlertDialog theme. The general dialog method
 * adds only the buttons whose listener is non-null, and both confirmation overloads go through it
 * with a single negative button. The info dialog is built separately, shown at once and then
 * stretched to the full window width.
 */
package com.welreno.holo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.view.Window;
import android.view.WindowManager;

import com.welreno.holo.android.R;

/**
 * Dialog Helpers for global access
 */

public class DialogHelper {

  private DialogHelper() {
    // Empty
  }

  @UiThread
  public static AlertDialog dialog(@NonNull Context context,
      @StringRes int title,
      @StringRes int message,
      @StringRes int positiveLabel,
      DialogInterface.OnClickListener positiveListener,
      @StringRes int negativeLabel,
      DialogInterface.OnClickListener negativeListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
    builder.setTitle(title);
    builder.setMessage(message);
    // The dialog is not cancelable, so the back key or a touch outside cannot close it. Only a
    // button listener can dismiss it.
    builder.setCancelable(false);

    // A label whose listener is null is ignored. Passing 0 with null, as the confirmation
    // overloads do, leaves that button out entirely.
    if (positiveListener != null) {
      builder.setPositiveButton(positiveLabel, positiveListener);
    }

    if (negativeListener != null) {
      builder.setNegativeButton(negativeLabel, negativeListener);
    }

    return builder.create();
  }

  @UiThread
  public static void showConfirmationDialog(@NonNull Context context,
      @StringRes int title,
      @StringRes int message,
      @StringRes int buttonLabel) {
    // The only button sits in the negative slot and just dismisses the dialog.
    DialogHelper.dialog(context, title, message, 0, null, buttonLabel,
        (dialog, which) -> dialog.dismiss()).show();
  }

  @UiThread
  public static void showConfirmationDialog(@NonNull Context context,
      @StringRes int title,
      @StringRes int message,
      @StringRes int buttonLabel,
      @NonNull DialogInterface.OnClickListener negativeListener) {
    DialogHelper.dialog(context, title, message, 0, null, buttonLabel, negativeListener).show();
  }

  @UiThread
  public static void showInfoDialog(@NonNull Context context,
      @DrawableRes int icon,
      @StringRes int title,
      @NonNull CharSequence message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
    builder.setTitle(title);
    builder.setIcon(icon);
    builder.setMessage(message);
    WindowManager.LayoutParams lp;
    // show() both creates and displays the dialog, so the window exists by now. Its layout is then
    // changed to span the parent's width while keeping the height of its content.
    Window win = builder.show().getWindow();
    lp = win.getAttributes();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    win.setAttributes(lp);
  }

}
