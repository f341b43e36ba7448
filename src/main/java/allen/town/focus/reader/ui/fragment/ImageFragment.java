/*
 * Shows one image full screen and animates it from and back to a rectangle, originRect, supplied
 * by the caller. onAttach keeps the activity, and onCreate reads the "url" and "rect" arguments,
 * falling back to a 200x200 box. onViewCreated wires the views and places the progress bar over
 * originRect, and onActivityCreated starts the Glide load. When the image is ready it is scaled
 * and shifted onto originRect and animated to its laid-out position while a black background fades
 * in. Only after that animation is a ReaderPhotoAttacher installed to handle zoom, taps and
 * flings. A tap, a fling or a zoom below 60% of the view size ends by finishing the host activity.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.widget.ReaderPhotoAttacher;
import allen.town.focus.reader.util.FeatureFlags;
import allen.town.focus.reader.util.ImageUtils;
import allen.town.focus.reader.util.PermissionUtils;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.util.Logger;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends Fragment implements ReaderPhotoAttacher.OnFlingListener, EasyPermissions.PermissionCallbacks {

    /**
     * Set in onAttach and read by the animation end actions and by onCreate's fallback rectangle.
     */
    private Activity activity;

    public View rootView;
    public View progressBar;
    public ImageView imageView;
    /**
     * Black background behind the image. Its alpha runs from 0 (clear) to 255 (opaque) and tracks
     * the entry, zoom and exit animations.
     */
    public ColorDrawable backgroundDrawable;
    /**
     * Target rectangle for the entry and exit animations and for the progress bar's initial
     * placement. onCreate makes sure it is never null.
     */
    public RectF originRect;
    private String imageUrl;
    private ReaderPhotoAttacher attacher;
    private ImageView saveButton;

    /**
     * The URL is stored under "url" and the rectangle under "rect". A null rectangle is allowed
     * and is replaced in onCreate.
     */
    public static Fragment newInstance(String imageurl, RectF originRect) {
        Fragment fragment = new ImageFragment();
        Bundle b = new Bundle();
        b.putString("url", imageurl);
        b.putParcelable("rect", originRect);
        fragment.setArguments(b);
        return fragment;
    }

    private void loadImage() {
        // A missing or empty "url" argument leaves only the progress bar showing.
        if (TextUtils.isEmpty(imageUrl)) {
            Logger.warn("image url is null");
            return;
        }
        // The image URL itself is sent as the Referer header. GlideUrl carries the headers into
        // the request, and dontAnimate turns off Glide's own transition so only the scale
        // animation below plays.
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Referer", imageUrl);
        GlideUrl glideUrl = new GlideUrl(imageUrl, builder.build());
        Glide.with(activity)
                .load(glideUrl)
                .priority(Priority.IMMEDIATE)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(new DrawableImageViewTarget(imageView) {
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // On failure only a snackbar is shown; the progress bar stays visible and
                        // no attacher is installed.
                        UiHelper.showSnack(activity, R.string.open_image_failed, 0);
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        rootView.setOnTouchListener(null);
                        progressBar.setVisibility(View.GONE);
                        // Runs once after layout, so imageView.getWidth and getHeight are valid;
                        // the listener removes itself first. Returning true lets this frame draw.
                        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                                imageView.setPivotX(0);
                                // Pivot 0 anchors scaling at the top-left. The formula treats the
                                // drawable as centred at its intrinsic size, so its scaled left
                                // edge lands on originRect.left. Example: rect 100 to 300,
                                // intrinsic width 800, view width 1080 gives scaleX 200/800 = 0.25
                                // and offset (1080-800)/2*0.25 = 35, so translationX = 65.
                                float imageViewScaleX = (originRect.right - originRect.left) / resource.getIntrinsicWidth();
                                imageView.setScaleX(imageViewScaleX);
                                imageView.setTranslationX(originRect.left - ((imageView.getWidth() - resource.getIntrinsicWidth()) / 2f) * imageViewScaleX);
                                imageView.setPivotY(0);
                                float imageViewScaleY = (originRect.bottom - originRect.top) / resource.getIntrinsicHeight();
                                imageView.setScaleY(imageViewScaleY);
                                imageView.setTranslationY(originRect.top - ((imageView.getHeight() - resource.getIntrinsicHeight()) / 2f) * imageViewScaleY);
                                imageView.animate().setDuration(300)
                                        .scaleX(1)
                                        .scaleY(1)
                                        .translationX(0)
                                        .translationY(0)
                                        .setInterpolator(new DecelerateInterpolator())
                                        .withEndAction(() -> {
                                            // The attacher is created only after the 300 ms entry
                                            // animation ends, so zoom, taps and flings are not
                                            // handled while it runs.
                                            if (activity != null) {
                                                setupPhotoAttacher();
                                                if (FeatureFlags.isEnabled()) {
                                                    activity.getWindow().setStatusBarColor(android.graphics.Color.parseColor("#44000000"));
                                                }
                                            }
                                        });

                                // The background fades from clear to opaque black over the same
                                // 300 ms as the scale animation.
                                ObjectAnimator animator = ObjectAnimator.ofInt(backgroundDrawable,
                                        "alpha", 0, 255);
                                animator.setDuration(300);
                                animator.start();
                                return true;
                            }
                        });
                        super.onResourceReady(resource, transition);
                    }
                });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so imageView, progressBar and rootView are already assigned
        // when the load starts.
        loadImage();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments bundle built by newInstance. A missing "url" is tolerated later by
        // loadImage.
        imageUrl = getArguments().getString("url");
        originRect = getArguments().getParcelable("rect");
        if (originRect == null) {
            // activity is set in onAttach, which runs before onCreate. The fallback is a 200x200
            // box at the centre of the real display, e.g. 1080x2400 gives (440, 1100, 640, 1300).
            if (activity != null) {
                DisplayMetrics metric = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metric);
                originRect = new RectF(metric.widthPixels / 2 - 100, metric.heightPixels / 2 - 100, metric.widthPixels / 2 + 100, metric.heightPixels / 2 + 100);
            } else {
                originRect = new RectF(100, 100, 300, 300);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        progressBar = view.findViewById(R.id.progress_bar);
        imageView = view.findViewById(R.id.image_view);
        // The progress bar consumes every touch, because each action returns true. ACTION_DOWN
        // logs and then falls through to the same return.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        Logger.debug("PROGRESS TOUCH DOWN");
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                    default:
                        return true;
                }
            }
        });
        saveButton = view.findViewById(R.id.save_image);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission the request is made (READ_MEDIA_IMAGES on API 33 and
                // up) and nothing is saved now; onPermissionsGranted performs the save.
                if (!PermissionUtils.hasStoragePermission(getContext())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 1004);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1004);
                    }
                    return;
                }
                ImageUtils.saveImageToGallery(getContext(), imageUrl);
            }
        });
        backgroundDrawable = new ColorDrawable(Color.BLACK);
        // The background starts fully clear; the entry animation fades it in.
        backgroundDrawable.setAlpha(0);
        rootView.setBackground(backgroundDrawable);
        // Moves the progress bar to originRect's top-left corner and sizes it to the rectangle,
        // e.g. (440, 1100, 640, 1300) gives a 200x200 bar at (440, 1100). Returning false cancels
        // this drawing pass, so the next pass uses the new layout.
        progressBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                progressBar.getViewTreeObserver().removeOnPreDrawListener(this);
                progressBar.setTranslationX(originRect.left);
                progressBar.setTranslationY(originRect.top);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
                params.width = (int) (originRect.right - originRect.left);
                params.height = (int) (originRect.bottom - originRect.top);
                progressBar.setLayoutParams(params);
                progressBar.invalidate();
                return false;
            }
        });
    }

    /**
     * Called with the displayed photo rectangle on each matrix change. scale is the larger of the
     * width and height ratios to the view. If either ratio is at least 1, the background is
     * opaque; otherwise alpha is 255*scale, e.g. ratios 0.5 and 0.4 give alpha 127. Below 0.6 the
     * attacher is cleaned up and the image shrinks about its centre over 200 ms, then
     * animateExit(false) finishes the activity.
     */
    public void onPhotoRectChanged(RectF rect) {
        float scaleX = (rect.right - rect.left) / imageView.getWidth();
        float scaleY = (rect.bottom - rect.top) / imageView.getHeight();
        float scale = Math.max(scaleX, scaleY);
        if (scaleX >= 1f || scaleY >= 1f) {
            backgroundDrawable.setAlpha(255);
        } else {
            backgroundDrawable.setAlpha((int) (255f * scale));
        }
        if (scale < 0.6) {
            if (FeatureFlags.isEnabled()) {
                activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            }
            attacher.cleanup();
            backgroundDrawable.setAlpha(0);
            imageView.setPivotX(imageView.getWidth()/2);
            imageView.setPivotY(imageView.getHeight()/2);
            imageView.animate()
                    .scaleX(0)
                    .scaleY(0)
                    .alpha(0.3f)
                    .setDuration(200)
                    .withEndAction(() -> animateExit(false));
        }
    }

    public void setupPhotoAttacher() {
        attacher = new ReaderPhotoAttacher(imageView, this);
        // Returning false leaves long clicks unconsumed.
        attacher.setOnLongClickListener(v -> false);
        // Any tap, on or outside the photo, runs the animated exit back to originRect. The photo
        // tap listener gets taps on the photo; taps outside it reach the view tap listener.
        attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                animateExit(true);
            }
        });
        attacher.setOnViewTapListener((view, x, y) -> animateExit(true));
        // Each zoom or pan reports the new photo rectangle to onPhotoRectChanged, which fades the
        // background and may close the viewer.
        attacher.setOnMatrixChangeListener(ImageFragment.this::onPhotoRectChanged);
    }

    /**
     * Over 200 ms this fades the image and background to 0 and moves the image by two thirds of
     * its height, then finishes via animateExit(false). A positive velocityY gives a negative
     * offset, e.g. height 1800 gives i = -600 and translationY -1200; any other velocity moves it
     * the other way.
     */
    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        if (activity == null) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
        set.setDuration(200);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (activity != null) {
                    animateExit(false);
                }
            }
        });
        ValueAnimator animator = new ValueAnimator();
        animator = ValueAnimator.ofFloat(1f, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                backgroundDrawable.setAlpha((int) (255.0f * (float) animation.getAnimatedValue()));
            }
        });
        int i = velocityY > 0 ? -1 * imageView.getHeight() / 3 : imageView.getHeight() / 3;
        set.playTogether(ObjectAnimator.ofFloat(imageView, "alpha", 0),
                ObjectAnimator.ofFloat(imageView, "translationY", i * 2), animator);
        if (FeatureFlags.isEnabled()) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        set.start();
    }

    /**
     * With false it finishes at once, after a fling or shrink animation has already hidden the
     * image. With true it plays the entry animation in reverse back to originRect over 300 ms,
     * fading the image and background, and finishes at the end. If no drawable has loaded yet it
     * finishes at once.
     */
    public void animateExit(boolean noFling) {
        if (!noFling) {
            activity.finish();
            return;
        }
        if (FeatureFlags.isEnabled()) {
            activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        }
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            activity.finish();
            return;
        }
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        // Both axes use the horizontal scale, while the y offset uses the vertical ratio. Example:
        // rect 200 wide, intrinsic width 800 gives scale 0.25.
        float scale = (originRect.right - originRect.left) / drawable.getIntrinsicWidth();
        float x = originRect.left - ((imageView.getWidth() - drawable.getIntrinsicWidth()) / 2f) * scale;
        float y = originRect.top - ((imageView.getHeight() - drawable.getIntrinsicHeight()) / 2f) * ((originRect.bottom - originRect.top) / drawable.getIntrinsicHeight());
        imageView.animate().setDuration(300)
                .scaleX(scale)
                .scaleY(scale)
                .alpha(0)
                .translationX(x)
                .translationY(y)
                .setInterpolator(new DecelerateInterpolator()).withEndAction(() -> activity.finish());
        ObjectAnimator animator = ObjectAnimator.ofInt(backgroundDrawable,
                "alpha", 0);
        animator.setDuration(300);
        animator.start();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Performs the save that the button click deferred while permission was missing.
        ImageUtils.saveImageToGallery(getContext(), imageUrl);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }
}
