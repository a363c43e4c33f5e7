/*
 * Connects PoseCardViewHolder's bound view fields and handlers to views found by id in the given
 * layout, and unbind reverses all of it. Each required lookup fails if its view is absent or, for
 * the typed lookups, if it is of another class. Taps go through DebouncingOnClickListener to
 * onClick or onCharacterClick, and long presses on the pose and character buttons both go to
 * onPoseLongClick. The three views that carry listeners are kept in fields so that unbind can
 * detach them.
 */
package com.welreno.tango.player.store.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welreno.holo.android.R;

/**
 * Binding class for the PoseCard view.
 */

public class PoseCardViewHolder_ViewBinding<T extends PoseCardViewHolder> implements Unbinder {
	/**
	 * The holder being bound; it is null after unbind, so a second unbind throws.
	 */
	protected T target;

	/**
	 * Views that received listeners, kept only so that unbind can clear them.
	 */
	private View view2131296510;
	private View view2131296508;
	private View view2131296511;

	@UiThread
	public PoseCardViewHolder_ViewBinding(final T target, View source) {
		this.target = target;

		target.vContentRoot = Utils.findRequiredView(source, R.id.pose_content_root, "field 'vContentRoot'");
		target.vDownloadCompleted = Utils.findRequiredView(source, R.id.pose_download_completed, "field 'vDownloadCompleted'");
		target.vDownloadProgress = Utils.findRequiredViewAsType(source, R.id.pose_loading_progress, "field 'vDownloadProgress'", ProgressBar.class);
		target.vPlaceholderTile = Utils.findRequiredView(source, R.id.pose_placeholder_tile, "field 'vPlaceholderTile'");
		target.vPoseName = Utils.findRequiredViewAsType(source, R.id.pose_name, "field 'vPoseName'", TextView.class);
		target.vPoseImage = Utils.findRequiredViewAsType(source, R.id.pose_image, "field 'vPoseImage'", ImageView.class);
		target.vDeleteGroup = Utils.findRequiredView(source, R.id.pose_delete_group, "field 'vDeleteGroup'");
		target.vDownloadStop = Utils.findRequiredView(source, R.id.pose_download_stop, "field 'vDownloadStop'");

		// One lookup serves both the field and the click handler, and castView checks that the
		// view is a TextView.
		View view = Utils.findRequiredView(source, R.id.pose_character_name, "field 'vCharacterName' and method 'onCharacterClick'");
		target.vCharacterName = Utils.castView(view, R.id.pose_character_name, "field 'vCharacterName'", TextView.class);
		view2131296511 = view;
		// The debouncing listener ignores repeat taps that arrive before the current one has been
		// handled.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onCharacterClick();
			}
		});
		target.vDownloadOverlay = Utils.findRequiredView(source, R.id.pose_downloading_overlay, "field 'vDownloadOverlay'");
		target.vDownloadRequired = Utils.findRequiredView(source, R.id.pose_download_required, "field 'vDownloadRequired'");

		// The character button gets both a click and a long-click listener, so unbind clears both.
		view = Utils.findRequiredView(source, R.id.pose_character_button, "field 'vPoseCharacterButton', method 'onCharacterClick', and method 'onPoseLongClick'");
		target.vPoseCharacterButton = view;
		view2131296510 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onCharacterClick();
			}
		});
		// The return value decides whether the long press is consumed.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View p0) {
				return target.onPoseLongClick();
			}
		});

		target.vBackground = Utils.findRequiredView(source, R.id.pose_gradient_background, "field 'vBackground'");
		target.vCharacterArrow = Utils.findRequiredView(source, R.id.pose_character_arrow, "field 'vCharacterArrow'");

		// The pose button has no field, only its click and long-click handlers.
		view = Utils.findRequiredView(source, R.id.pose_button, "method 'onClick' and method 'onPoseLongClick'");
		view2131296508 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick();
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View p0) {
				return target.onPoseLongClick();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// Unbinding a second time throws instead of silently doing nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");


		// Clearing the fields stops the holder from referencing the layout's views.
		target.vContentRoot = null;
		target.vDownloadCompleted = null;
		target.vDownloadProgress = null;
		target.vPlaceholderTile = null;
		target.vPoseName = null;
		target.vPoseImage = null;
		target.vDeleteGroup = null;
		target.vDownloadStop = null;
		target.vCharacterName = null;
		target.vDownloadOverlay = null;
		target.vDownloadRequired = null;
		target.vPoseCharacterButton = null;
		target.vBackground = null;
		target.vCharacterArrow = null;

		// Removing the listeners stops the views from referencing this binding and, through it,
		// the holder.
		view2131296511.setOnClickListener(null);
		view2131296511 = null;
		view2131296510.setOnClickListener(null);
		view2131296510.setOnLongClickListener(null);
		view2131296510 = null;
		view2131296508.setOnClickListener(null);
		view2131296508.setOnLongClickListener(null);
		view2131296508 = null;

		// Clearing the target last also marks this binding as unbound.
		this.target = null;
	}
}
