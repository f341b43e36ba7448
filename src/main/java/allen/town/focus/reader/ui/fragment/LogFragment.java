/*
 * Dialog that writes the app log on a background thread, reads the resulting file back as text,
 * and shows it with a button that copies the text to the clipboard. The subscription started in
 * onCreateDialog is kept so that onDestroyView can drop it, and no result then reaches a view that
 * is gone.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus.reader.util.FileSizeUtils;
import allen.town.focus.reader.util.LogFileHelper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class LogFragment extends AppCompatDialogFragment {
    @BindView(R.id.log_text)
    TextView logText;

    private Subscription logSubscription;

    /**
     * Passed to Observable.create, so LogFileHelper receives the subscriber and reports the
     * written file's Uri or an error to it, running on the io scheduler.
     */
    private void handleLogError(Subscriber subscriber) {
        LogFileHelper.writeLogFile(
                subscriber, getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_log, null);
        // Binding must happen before the log subscription below, because its subscriber writes
        // into logText.
        ButterKnife.bind(this, v);

        // Writing and reading the file both stay on the io scheduler; only setText moves to the
        // main thread.
        logSubscription = Observable.create(this::handleLogError).subscribeOn(Schedulers.io())
                .map(uri -> FileSizeUtils.readText((Uri) uri))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> logText.setText(text), error -> {
                    // The placeholder text stays if the log cannot be written.
                });

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.log_file).setNegativeButton(R.string.copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copies whatever logText shows at click time, which is the placeholder if the log
                // has not loaded yet.
                UiHelper.copyToClipboard(getContext(), logText.getText().toString());
            }
        }).setView(v).create();
    }

    @Override
    public void onDestroyView() {
        // Null if no subscription was ever started.
        if (logSubscription != null) {
            logSubscription.unsubscribe();
        }
        super.onDestroyView();
    }
}
