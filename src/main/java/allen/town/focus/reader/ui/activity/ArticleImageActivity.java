/*
 * Shows article images full screen in a pager fragment under a transparent or translucent system
 * bar. start passes the tapped image URL, its on-screen rectangle and the gallery list, and opens
 * without a transition. onCreate hands the URL, the rectangle and the list to
 * ImageViewPagerFragment. Back presses go to the fragment's refreshCurrentImage.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.fragment.ImageViewPagerFragment;
import allen.town.focus.reader.util.FeatureFlags;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

public class ArticleImageActivity extends AppCompatActivity {

    private SystemBarTintManager tintManager;

    public static void start(Activity activity, String imageUrl, String linkUrl, RectF rect, ArrayList<String> imageForGalleryList) {
        Intent intent = new Intent(activity, ArticleImageActivity.class);
        intent.putExtra("url", imageUrl);
        intent.putExtra("alt", linkUrl);
        intent.putExtra("rect", rect);
        intent.putExtra("image_list", imageForGalleryList);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // super is not called here, so this method never finishes the activity itself.
        ImageViewPagerFragment fragment = (ImageViewPagerFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.refreshCurrentImage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FeatureFlags.isEnabled()) {
            // With the flag on, the layout extends under a transparent status bar while keeping
            // stable insets.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_image);
        tintManager = new SystemBarTintManager(this);
        updateStatusBar();
        // Added only once; a recreated activity gets the fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, ImageViewPagerFragment.newInstance(getIntent().getStringExtra("url"),
                            (RectF) getIntent().getParcelableExtra("rect"), (ArrayList<String>) getIntent().getSerializableExtra("image_list")))
                    .commit();
        }
    }

    private void updateStatusBar() {
        if (!FeatureFlags.isSupported()) {
            return;
        }

        SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        // The navigation bar is made translucent only when the tint manager reports that one
        // exists; otherwise the flag is cleared.
        if (config.hasNavigtionBar()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
