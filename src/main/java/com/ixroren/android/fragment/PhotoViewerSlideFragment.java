/*
 * Shows one photo of the viewer's pager, chosen by the path in its arguments. The slide the viewer
 * opens on, when given thumbnail bytes, loads through loadPhotoWithTransition so the activity's
 * postponed shared-element transition can start once an image is ready. Every other slide shows a
 * spinner and loads through loadPhotoPlain. Both build the same request: offline the path is
 * loaded as given, online GIFs are fetched as the original file and other images as a slide image
 * sized 3840 by 2160.
 */
package com.ixroren.android.fragment;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.util.FileUtils;
import com.github.chrisbanes.photoview.PhotoView;

import timber.log.Timber;

public class PhotoViewerSlideFragment extends Fragment {

    @BindView(R.id.photo_view)
    PhotoView photoView;

    @BindView(R.id.photo_loading)
    ProgressBar photoLoading;

    /**
     * Either a server path or, when AppState's isBrowsingOffline is set, something Glide loads as given.
     */
    private String photoPath;
    /**
     * True only for the slide the viewer opens on; only that slide keeps the thumbnail bytes and
     * can use the transition.
     */
    private boolean isFirstShown;
    /**
     * PNG thumbnail bytes from the list row, read only when isFirstShown is set.
     */
    private byte[] transitionData;
    /**
     * Makes the postponed enter transition start once, on the first image Glide delivers.
     */
    private boolean transitionStarted;

    /**
     * Loads without transition and hides the spinner once the image arrives.
     */
    private void loadPhotoPlain() {

        DrawableImageViewTarget target = new DrawableImageViewTarget(photoView) {
            @Override
            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                photoLoading.setVisibility(View.GONE);
                super.onResourceReady(drawable, transition);
                photoView.invalidate();
            }
        };

        if (AppState.getInstance().isBrowsingOffline) {
            // load the path directly
            Glide.with(getActivity()).load(photoPath).into(target);
        } else {
            String url = FileUtils.isGif(photoPath) ?
                    AppState.getInstance().getServerUrl() + "/core/downloadfile?redirect=1&filepath="
                    + Uri.encode(photoPath) + "&filename=" + Uri.encode(FileUtils.getFileName(photoPath)) :
                    AppState.getInstance().getServerUrl() + "/core/getfsslideimage?redirect=1&name="
                            + Uri.encode(photoPath) + "&width=3840&height=2160";

            Glide.with(getActivity()).load(url).into(target);

        }
    }

    /**
     * The first image Glide delivers starts the activity's postponed enter transition; each later
     * one posts a synthetic move at (200, 200) to the photo view after 300 ms. Online, the row
     * bytes are requested as a thumbnail alongside the full image; offline, the path is loaded
     * without them.
     */
    private void loadPhotoWithTransition() {

        DrawableImageViewTarget target = new DrawableImageViewTarget(photoView) {
            @Override
            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                super.onResourceReady(drawable, transition);
                if (!transitionStarted) {
                    transitionStarted = true;
                    getActivity().startPostponedEnterTransition();
                } else {
                    // dispatch a synthetic move event to the photo view after a short delay
                    try {
                        // MotionEvent.obtain can throw IllegalArgumentException here, which is
                        // only logged.
                        final MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 200, 200, 0);
                        photoView.postDelayed(() -> dispatchToPhotoView(event), 300);
                    } catch (IllegalArgumentException e) {
                        Timber.d(e.getMessage());
                    }
                }
            }

            private void dispatchToPhotoView(MotionEvent event) {
                photoView.dispatchTouchEvent(event);
            }
        };
        if (AppState.getInstance().isBrowsingOffline) {
            // load the path directly
            Glide.with(getActivity()).load(photoPath).into(target);
        } else {
            String url = FileUtils.isGif(photoPath) ?
                    AppState.getInstance().getServerUrl() + "/core/downloadfile?redirect=1&filepath="
                            + Uri.encode(photoPath) + "&filename=" + Uri.encode(FileUtils.getFileName(photoPath)) :
                    AppState.getInstance().getServerUrl() + "/core/getfsslideimage?redirect=1&name="
                            + Uri.encode(photoPath) + "&width=3840&height=2160";

            RequestBuilder<Drawable> request = Glide.with(getActivity()).load(url);
            request.thumbnail(Glide.with(getActivity()).load(transitionData));
            request.into(target);
        }
    }

    /**
     * Arguments are read back in onCreate; a null dataToAnimate makes the first slide load without
     * transition.
     */
    public static PhotoViewerSlideFragment newInstance(String filePath, boolean isFirstShown,
                                                       @Nullable byte[] dataToAnimate) {
        PhotoViewerSlideFragment fragment = new PhotoViewerSlideFragment();
        Bundle args = new Bundle();
        args.putString("path", filePath);
        args.putBoolean("is_first_shown", isFirstShown);
        args.putByteArray("transition_data", dataToAnimate);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the slide falls back to an empty path and no transition.
        this.photoPath = getArguments() != null ? getArguments().getString("path") : "";
        this.isFirstShown = (getArguments() != null && getArguments().getBoolean("is_first_shown"));

        if (isFirstShown) {
            transitionData = getArguments().getByteArray("transition_data");
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.photo_viewer_slide, container, false);

        ButterKnife.bind(this, rootView);

        // The shared-element name photo_preview is set only on the slide that runs the transition.
        if (isFirstShown && transitionData != null) {
            photoView.setTransitionName("photo_preview");
            loadPhotoWithTransition();
        } else {
            photoLoading.setVisibility(View.VISIBLE);
            loadPhotoPlain();
        }

        return rootView;
    }
}
