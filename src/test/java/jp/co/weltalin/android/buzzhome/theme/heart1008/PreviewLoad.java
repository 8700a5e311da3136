package jp.co.weltalin.android.buzzhome.theme.heart1008;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quabevik.homepack.lib.R;
import com.quabevik.homepack.lib.view.PagedView;

import java.time.Duration;

/**
 * Runs the paused main looper, 100 ms of its clock at a time, while the app's AsyncTasks work on
 * their own threads, until the preview shows every page's bitmap and the splash is gone.
 */
final class PreviewLoad {

    static PagedView await(Activity activity) throws InterruptedException {
        PagedView pages = activity.findViewById(R.id.pages);
        // This runs at most 300 rounds, 30 s of looper clock. It returns even if loading never
        // finished, so the caller's assertions report it.
        for (int i = 0; i < 300 && !loaded(activity, pages); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Idling the paused looper does not run the background threads, so a short real sleep
            // lets them progress.
            Thread.sleep(10);
        }
        return pages;
    }

    private static boolean loaded(Activity activity, PagedView pages) {
        // With no children, the per-page loop below would pass with nothing checked.
        if (activity.findViewById(R.id.splash_group).getVisibility() != View.GONE || pages.getChildCount() == 0) {
            return false;
        }
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (((ImageView) pages.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
