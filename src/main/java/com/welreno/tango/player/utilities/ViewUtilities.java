/*
 * Static view helpers for touch hit-testing, rough on-screen checks, bold and underline spans, and
 * recolouring NumberPicker widgets. Hit tests compare a MotionEvent's raw screen coordinates with
 * each view's position from getLocationOnScreen. The NumberPicker helpers reach private framework
 * fields by reflection and print any failure rather than throw, leaving the picker unchanged.
 * setNumberPickerWhite walks a view tree and applies both picker helpers to each NumberPicker it
 * finds.
 */
package com.welreno.tango.player.utilities;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ViewUtilities
{
	/**
	 * Private constructor, because the class holds only static methods.
	 */
	private ViewUtilities()
	{
	}

	public static boolean isEventInsideView(MotionEvent ev, View view)
	{
		return isEventInsideView(ev, view, false);
	}

	/**
	 * The comparisons are strict, so a touch exactly on the left or top edge, e.g. eventX ==
	 * viewX, counts as outside. With ignoreVisibility false, a view that is not shown never
	 * matches.
	 */
	public static boolean isEventInsideView(MotionEvent ev, View view, boolean ignoreVisibility)
	{
		if (view != null && (view.isShown() || ignoreVisibility))
		{
			float eventX = ev.getRawX();
			float eventY = ev.getRawY();
			int[] coordinates = new int[2];
			view.getLocationOnScreen(coordinates);
			int viewX = coordinates[0];
			int viewY = coordinates[1];

			if (eventX > viewX && eventX < (viewX + view.getWidth()) && eventY > viewY && eventY < (viewY + view.getHeight()))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks only direct children, each with the visibility check; deeper descendants count only
	 * through the bounds of the child that contains them.
	 */
	public static boolean isEventInsideChildren(MotionEvent ev, View view)
	{
		if (view instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++)
			{
				View v = viewGroup.getChildAt(i);
				if (isEventInsideView(ev, v))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True when the view's rectangle overlaps the screen at all and the view itself is VISIBLE
	 * with nonzero alpha. For example, a 100-pixel-wide view at x = -99 still counts, because -99
	 * + 100 > 0. The visibility of ancestors is not checked.
	 */
	public static boolean isViewOnScreen(Activity activity, View view)
	{
		if (view != null)
		{
			int[] coordinates = new int[2];
			view.getLocationOnScreen(coordinates);
			int viewX = coordinates[0];
			int viewY = coordinates[1];
			int width = view.getWidth();
			int height = view.getHeight();

			int shim_width = (int) (width * 0.05f);
			int shim_height = (int) (height * 0.05f);

			int screenWidth = DisplayUtilities.getScreenWidth(activity);
			int screenHeight = DisplayUtilities.getScreenHeight(activity);

			Log.e("VIEW SCREEN", viewX + ", " + viewY + "\n" + (viewX + width) + ", " + (viewY + height)
					+ "\n" + width + ", " + height + "\n" + screenWidth + ", " + screenHeight + "\n");

			if (viewX < screenWidth && viewY < screenHeight
					&& viewX + width > 0 && viewY + height > 0 && view.getAlpha() > 0.0f && view.getVisibility() == View.VISIBLE)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Makes the whole text bold; the inclusive flags let text added at either end take on the
	 * style.
	 */
	public static final Spannable asBold(@NonNull CharSequence source)
	{
		SpannableString spannableString = new SpannableString(source);
		spannableString.setSpan(
				new StyleSpan(Typeface.BOLD),
				0,
				source.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return spannableString;
	}

	/**
	 * Bolds only the first occurrence of substring in the builder.
	 */
	public static void asBold(@NonNull SpannableStringBuilder spannableStringBuilder, @NonNull String substring)
	{
		String string = spannableStringBuilder.toString();
		int firstIndex = string.indexOf(substring);

		spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), firstIndex, firstIndex + substring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public static void asBoldUnderlined(@NonNull SpannableStringBuilder spannableStringBuilder, @NonNull String substring)
	{
		String string = spannableStringBuilder.toString();
		int firstIndex = string.indexOf(substring);

		spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), firstIndex, firstIndex + substring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new UnderlineSpan(), firstIndex, firstIndex + substring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public static void setNumberPickerWhite(ViewGroup viewGroup)
	{
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View view = viewGroup.getChildAt(i);

			// A NumberPicker is handled as a unit and not descended into; other ViewGroups are
			// searched recursively, and plain TextViews are turned white.
			if (view instanceof NumberPicker)
			{
				ViewUtilities.setNumberPickerTextColor((NumberPicker) view, Color.WHITE);
				ViewUtilities.setNumberPickerDividerColor((NumberPicker) view, Color.WHITE);
			} else if (view instanceof ViewGroup)
			{
				setNumberPickerWhite((ViewGroup) view);
			} else if (view instanceof TextView)
			{
				((TextView) view).setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * Swaps the private divider drawable, located by field name, for a plain colour; the search
	 * stops at the first match, and nothing changes if the field is absent.
	 */
	public static void setNumberPickerDividerColor(NumberPicker picker, int color)
	{
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field pf : pickerFields)
		{
			if (pf.getName().equals("mSelectionDivider"))
			{
				pf.setAccessible(true);
				try
				{
					ColorDrawable colorDrawable = new ColorDrawable(color);
					pf.set(picker, colorDrawable);
				} catch (IllegalArgumentException | IllegalAccessException | Resources.NotFoundException e)
				{
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Colours both the Paint that draws the selector wheel and the EditText that shows the current
	 * value, then invalidate redraws with the new paint. The method returns after the first
	 * EditText child succeeds; if reflection fails, the loop continues with the remaining
	 * children.
	 */
	public static void setNumberPickerTextColor(NumberPicker numberPicker, int color)
	{
		final int count = numberPicker.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = numberPicker.getChildAt(i);
			if (child instanceof EditText)
			{
				try
				{
					Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
					((EditText) child).setTextColor(color);
					numberPicker.invalidate();
					return;
				} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
