package com.welreno.tango.player.share;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.MediaFile;
import com.welreno.tango.player.core.HoloFragment;
import com.welreno.tango.player.utilities.Action;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An extension of {@link Fragment} used to present the user with a list of sharing options for the present media.
 */
public class ShareFragment extends HoloFragment {

    static public final String ARG_FILE_NAME = "com.welreno.tango.SHARE_FILE_NAME";
    static public final String ARG_EXPLICIT_CLOSE = "com.welreno.tango.EXPLICIT_CLOSE";

    static public final int ACTIVITY_RESULT_NATIVE_SHARE = 1;

    // Social media package names
    private static final String PACKAGE_INSTAGRAM = "com.instagram.android";
    private static final String PACKAGE_MESSENGER = "com.facebook.orca";
    private static final String PACKAGE_FACEBOOK = "com.facebook.katana";
    private static final String PACKAGE_SNAPCHAT = "com.snapchat.android";
    private static final String PACKAGE_WHATSAPP = "com.whatsapp";
    private static final String PACKAGE_TWITTER = "com.twitter.android";

    /**
     * Set to Integer.MAX_VALUE, so featured items fill every share button before any other app
     * does.
     */
    private static final int SHARE_FEATURED_MAX = Integer.MAX_VALUE;

    /**
     * Ordered set of rows: each inner set is one button slot, and within a slot only the first
     * package found installed is featured. Row order is the order featured buttons are filled.
     */
    private static final Set<Set<String>> featuredPackages;
    static {
        // Define the featured apps for the first row of the share dialogue. When multiple are specified on one row, the
        // first is given highest priority.
        featuredPackages = new LinkedHashSet<>();
        featuredPackages.add(Collections.singleton(PACKAGE_INSTAGRAM));
        featuredPackages.add(new LinkedHashSet<>(Arrays.asList(PACKAGE_MESSENGER, PACKAGE_FACEBOOK)));
        featuredPackages.add(Collections.singleton(PACKAGE_SNAPCHAT));
        featuredPackages.add(Collections.singleton(PACKAGE_WHATSAPP));
        featuredPackages.add(Collections.singleton(PACKAGE_TWITTER));
    }

    /**
     * Activity class names that never become featured, even when their package is listed in
     * featuredPackages.
     */
    private static final Set<String> ignoredIntentNames;
    static {
        ignoredIntentNames = new HashSet<>();
        ignoredIntentNames.add("com.facebook.timeline.stagingground.ProfilePictureShareActivityAlias");
    }

    /**
     * Create a {@link ShareFragment} with the default share options for the file specified by the
     * <code>fileName</code> parameter.
     * @param fileName The name of the file to share.
     * @return A new instance of fragment ShareFragment.
     */
    public static ShareFragment newInstance(String fileName, boolean showExplicitClose, @NonNull Action<Void> onClose) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_NAME, fileName);
        args.putBoolean(ARG_EXPLICIT_CLOSE, showExplicitClose);
        fragment.setArguments(args);
        // Kept by this instance, so each screen closes through its own caller's action.
        fragment.mOnCloseAction = onClose;
        return fragment;
    }

    private List<ImageButton> shareButtons = new ArrayList<>();
    private PackageManager packageManager;
    private MediaFile sourceFile;
    private boolean mShowExplicitClose;
    private Action<Void> mOnCloseAction;

    /**
     * Required empty public constructor.
     */
    public ShareFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sourceFile = new MediaFile(getArguments().getString(ARG_FILE_NAME));
            mShowExplicitClose = getArguments().getBoolean(ARG_EXPLICIT_CLOSE);
        }
        // Requires the fragment to be attached; getActivity() is dereferenced here.
        packageManager = getActivity().getPackageManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        ViewGroup buttonContainer = view.findViewById(R.id.share_button_container);
        shareButtons.clear();
        for (int i=0; i<buttonContainer.getChildCount(); ++i) {
            View childView = buttonContainer.getChildAt(i);
            if (childView instanceof ImageButton) {
                shareButtons.add((ImageButton) childView);
            }
        }

        // The last ImageButton in the container is always the native share button;
        // formatShareButtons fills only the ones before it.
        if (!shareButtons.isEmpty()) {
            shareButtons.get(shareButtons.size() - 1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeShare(ShareFragment.this, sourceFile);
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run on every resume, so the icons and listeners are rebuilt from the current query each
        // time the fragment comes back.
        formatShareButtons();
        formatCloseButtons();
    }

    /**
     * Fills every share button but the last, featured apps first, then the remaining resolved apps
     * in sorted order. If fewer apps resolve than there are buttons, the remaining buttons are left
     * without an icon or listener.
     */
    private void formatShareButtons() {
        // Search for intents based on the share Intent that would be launched by pressing the native share button.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(sourceFile.getInferredMimeType());
        // This intent is only used to query matching activities; nativeShare builds its own intent
        // with a content Uri.
        shareIntent.putExtra(Intent.EXTRA_STREAM, sourceFile.getPath());
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(shareIntent, 0);
        // Sorting happens before extraction, so non-featured items keep this order once featured
        // ones are removed.
        Collections.sort(resolveInfoList, new ResolverComparator());

        LinkedList<ResolveInfo> resolveInfoLinkedList = new LinkedList<>(resolveInfoList);
        LinkedList<ResolveInfo> featuredItems = extractFeaturedItems(resolveInfoLinkedList);

        int featuredCount = 0;
        for (int i=0; i<shareButtons.size()-1; ++i) {
            ImageButton button = shareButtons.get(i);
            ResolveInfo resolveInfo;
            View.OnClickListener onClickListener;
            if (featuredCount < SHARE_FEATURED_MAX && !featuredItems.isEmpty()) {
                ++ featuredCount;
                resolveInfo = featuredItems.pop();
                // Configure the share button for featured items
                switch (resolveInfo.activityInfo.packageName) {
                    // Facebook gets its own listener; every other featured package, Instagram
                    // included, uses the generic file share listener.
                    case PACKAGE_FACEBOOK:
                        onClickListener = new FacebookShareOnClickListener(getActivity(), resolveInfo, sourceFile);
                        break;
                    case PACKAGE_INSTAGRAM:
                        // fall through to default intent
                    default:
                        onClickListener = new FileShareOnClickListener(getActivity(), resolveInfo, sourceFile);
                        break;
                }
            } else if (resolveInfoLinkedList.isEmpty()) {
                button.setImageDrawable(null);
                button.setOnClickListener(null);
                continue;
            } else {
                // Pop standard resolve item
                resolveInfo = resolveInfoLinkedList.pop();
                // Configure the share button for the top non-important items
                onClickListener = new FileShareOnClickListener(getActivity(), resolveInfo, sourceFile);
            }

            button.setImageDrawable(resolveInfo.loadIcon(packageManager));
            button.setOnClickListener(onClickListener);
        }
    }

    /**
     * Exactly one close button is active: with explicit close, the plain button is hidden and the
     * explicit one works; otherwise the explicit button is collapsed to zero height and the plain
     * one invokes the close action.
     */
    public void formatCloseButtons() {
        if (getView() != null) {
            Button closeShareButton = getView().findViewById(R.id.share_button_close);
            closeShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guard matches the visibility rule below: the plain close button acts only
                    // while the explicit one is collapsed.
                    if (!mShowExplicitClose) {
                        mOnCloseAction.invoke(null);
                    }
                }
            });
            if (mShowExplicitClose) {
                closeShareButton.setVisibility(View.GONE);
            }

            Button closeExplicitButton = getView().findViewById(R.id.share_button_explicit_close);
            closeExplicitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnCloseAction.invoke(null);
                }
            });
            if (!mShowExplicitClose) {
                // Setting the height on the existing LayoutParams does not call requestLayout, so
                // it takes effect only on the next layout pass.
                closeExplicitButton.getLayoutParams().height = 0;
            }

            ViewGroup buttonContainer = getView().findViewById(R.id.share_button_container);
            if (mShowExplicitClose) {
                buttonContainer.setBackgroundResource(R.drawable.transparent);
            }
        }
    }

    /**
     * Look up favorite intents and pull them out into a different list so that they can be shown on the upper row.
     * The favourites are found according to the priority order defined in {@link #featuredPackages}.
     *
     * Items are removed from the passed in collection and added to the returned collection.
     *
     * @param resolveInfoLinkedList The {@link ResolveInfo} objects to be arranged for display. Favorites will be
     *                              appended to the result, but not left in this list.
     * @return The featured items that should be arranged in the upper row.
     */
    private LinkedList<ResolveInfo> extractFeaturedItems(LinkedList<ResolveInfo> resolveInfoLinkedList) {
        LinkedList<ResolveInfo> featuredItems = new LinkedList<>();
        // Build a map for quick lookup
        Map<String, ResolveInfo> itemMap = new HashMap<>(resolveInfoLinkedList.size());
        for(ResolveInfo item : resolveInfoLinkedList) {
            if (!ignoredIntentName(item.activityInfo.name)) {
                // Keyed by package, so when one package resolves several activities, the last
                // non-ignored one in sort order wins.
                itemMap.put(item.activityInfo.packageName, item);
            }
        }
        for (Set<String> featuredRow : featuredPackages) {
            for (String featuredColumn : featuredRow) {
                if (itemMap.keySet().contains(featuredColumn)) {
                    ResolveInfo info = itemMap.get(featuredColumn);
                    featuredItems.add(info);
                    resolveInfoLinkedList.remove(info);
                    break;
                }
            }
        }
        return featuredItems;
    }

    private boolean ignoredIntentName(String name) {
        return ignoredIntentNames.contains(name);
    }

    /**
     * Static so other fragments can open the system chooser; the result comes back to the given
     * fragment with request code ACTIVITY_RESULT_NATIVE_SHARE.
     */
    public static void nativeShare(Fragment fragment, MediaFile sourceFile) {
        File file = new File(sourceFile.toURI());
        // Get a content type Uri for this file
        Uri contentUri = FileProvider.getUriForFile(fragment.getActivity(), "com.welreno.holo.android.fileprovider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(sourceFile.getInferredMimeType());
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // The chooser overload with an IntentSender, which reports the chosen app, exists only
        // from API 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Create a completion receiver to be notified of the chosen application.
            Intent nativeShareResultIntent = new Intent(fragment.getActivity(), NativeShareBroadcastReceiver.class);
            nativeShareResultIntent.putExtra(ShareFragment.ARG_FILE_NAME, sourceFile.getPath());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // file name extra on each share.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(fragment.getActivity(), 0, nativeShareResultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            fragment.startActivityForResult(Intent.createChooser(shareIntent, fragment.getActivity()
                    .getString(R.string.share_dialog_title), pendingIntent.getIntentSender()), ACTIVITY_RESULT_NATIVE_SHARE);
        } else {
            fragment.startActivityForResult(Intent.createChooser(shareIntent, fragment.getActivity()
                    .getString(R.string.share_dialog_title)), ACTIVITY_RESULT_NATIVE_SHARE);
        }
    }

    private class ResolverComparator implements Comparator<ResolveInfo> {
        private final Collator mCollator;

        ResolverComparator() {
            mCollator = Collator.getInstance(Locale.getDefault());
        }

        @Override
        public int compare(ResolveInfo lhs, ResolveInfo rhs) {
            // Sorts by time spent, descending, then by label. The subtraction is stored in a long
            // and reduced to its sign, so it never overflows an int result.
            long diff = getPackageTimeSpent(rhs.activityInfo.packageName) -
                    getPackageTimeSpent(lhs.activityInfo.packageName);

            if (diff != 0) {
                return diff > 0 ? 1 : -1;
            } else {
                CharSequence sa = lhs.loadLabel(packageManager);
                // Falls back to the activity class name so the collator never gets a null label.
                if (sa == null) sa = lhs.activityInfo.name;
                CharSequence sb = rhs.loadLabel(packageManager);
                if (sb == null) sb = rhs.activityInfo.name;

                return mCollator.compare(sa.toString(), sb.toString());
            }
        }
        /**
         * Returns 0 for every package, so ordering currently comes from the locale-aware label
         * comparison alone.
         */
        private long getPackageTimeSpent(String packageName) {
            return 0;
        }
    }
}
