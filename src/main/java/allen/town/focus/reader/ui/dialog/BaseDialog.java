/*
 * A dialog shell that sets a shared base layout with a title row, a content container and an
 * action row of three buttons, then lets subclasses add their own layout to the content container.
 * onCreate has to run before the setters: it sets the content view, looks up the buttons and hides
 * the title and action rows. Calling setDialogTitle or setNeutralButton earlier would find no
 * views or a null button field. Once a subclass layout is attached, onContentInflated is called so
 * the subclass can wire up its own views.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseDialog extends Dialog {
    /**
     * Kept for subclasses, which use it to build adapters and inflate views.
     */
    protected Context context;
    private Button negativeBtn;
    private Button neutralBtn;
    private Button positiveBtn;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
    }

    protected abstract void onContentInflated();

    public void setContentLayout(int contentLayoutId) {
        inflateContent(contentLayoutId, false);
    }

    public void inflateContent(int layoutId, boolean enableContentPadding) {
        LinearLayout container = (LinearLayout) findViewById(R.id.dialog_content_layout);
        // With a null root, the inflated layout's own layout_* attributes are not applied against
        // the container.
        View content = LayoutInflater.from(context).inflate(layoutId, null);
        container.addView(content);
        // The hook runs after addView, so a subclass's findViewById calls can reach the new
        // content views.
        onContentInflated();
    }

    public void setDialogTitle(String title) {
        findViewById(R.id.dialog_title_layout).setVisibility(View.VISIBLE);
        TextView titleView = (TextView) findViewById(R.id.dialog_title_view);
        titleView.setText(title);
    }

    /**
     * The wrapper calls the listener first, if there is one, and then dismisses when
     * dismissOnClick is set. Showing the action row is needed because onCreate hides it.
     */
    public void setNeutralButton(int textId, final boolean dismissOnClick, final View.OnClickListener listener) {
        neutralBtn.setVisibility(View.VISIBLE);
        neutralBtn.setText(textId);
        neutralBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(view);
                }
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });
        findViewById(R.id.dialog_action_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_base);

        negativeBtn = (Button) findViewById(R.id.negativeBtn);
        neutralBtn = (Button) findViewById(R.id.neutralBtn);
        positiveBtn = (Button) findViewById(R.id.positiveBtn);
        // Every button and both optional rows start hidden; only the setters reveal them.
        negativeBtn.setVisibility(View.GONE);
        neutralBtn.setVisibility(View.GONE);
        positiveBtn.setVisibility(View.GONE);
        findViewById(R.id.dialog_title_layout).setVisibility(View.GONE);
        findViewById(R.id.dialog_action_layout).setVisibility(View.GONE);
    }
}
