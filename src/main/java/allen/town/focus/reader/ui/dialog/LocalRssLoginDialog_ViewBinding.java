/*
 * Connects LocalRssLoginDialog's two buttons to its startLocalRss and importOpml methods, and
 * removes those connections in unbind. Each button is looked up by id and must exist. Clicks go
 * through a debouncing listener.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.R;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LocalRssLoginDialog_ViewBinding implements Unbinder {
  private LocalRssLoginDialog target;

  private View startLocalRssView;

  private View importOpmlView;

  @UiThread
  public LocalRssLoginDialog_ViewBinding(LocalRssLoginDialog target, View source) {
    this.target = target;

    View view;
    // Both button views are kept so that unbind can clear their listeners.
    startLocalRssView = view = Utils.findRequiredView(source, R.id.start_local_rss, "method 'startLocalRss'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startLocalRss();
      }
    });
    importOpmlView = view = Utils.findRequiredView(source, R.id.import_opml, "method 'importOpml'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.importOpml();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LocalRssLoginDialog target = this.target;
    // unbind works only once. A second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    startLocalRssView.setOnClickListener(null);
    startLocalRssView = null;
    importOpmlView.setOnClickListener(null);
    importOpmlView = null;
  }
}
