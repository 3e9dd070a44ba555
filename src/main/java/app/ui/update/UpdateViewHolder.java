/*
 * Binds one updater to a row: its label, its version text and a circular progress button that
 * starts or cancels its download. The holder registers itself as the updater's listener when it is
 * bound on screen or when its row is attached. It then turns progress and completion callbacks
 * into button states on the UI thread. Callbacks are dropped once the activity is gone or
 * finishing. bind must run before the row is clicked or attached, because both of those use the
 * updater field.
 */
package app.ui.update;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.brimenex.mctstracker.R;

import java.lang.ref.WeakReference;

import app.update.DataUpdater;
import app.update.UpdateListener;

public class UpdateViewHolder implements UpdateListener {
    DataUpdater updater;

    private WeakReference<Activity> weakActivity;
    private ValueAnimator animator = null;

    TextView nameView;
    TextView versionView;
    CircularProgressButton downloadButton;

    public UpdateViewHolder(View layout) {
        nameView = layout.findViewById(R.id.updateName);
        versionView = layout.findViewById(R.id.updateVersions);
        downloadButton = layout.findViewById(R.id.download_button);
        // Clicks do nothing when no update is available. Otherwise they toggle: a running download
        // is cancelled and the button reset to 0, or else the download starts and the button shows
        // indeterminate progress from 1.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!updater.hasUpdate()) {
                    return;
                }
                if (updater.isUpdating()) {
                    updater.cancel();
                    downloadButton.setProgress(0);
                } else {
                    updater.startDownload();
                    downloadButton.setProgress(1);
                    downloadButton.setIndeterminateProgressMode(true);
                }
            }
        });
        // ListView also builds rows only to measure them; only a row on screen hears its updater.
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                updater.setListener(UpdateViewHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
    }

    @Override
    public void onProgress(final int progress_) {
        if (weakActivity == null || weakActivity.get() == null || weakActivity.get().isFinishing()) {
            return;
        }

        // 0 is the value a cancel uses to reset the button, so a first report of 0 is raised to 1
        // to keep the button in its progress state.
        final int progress = Math.max(progress_, 1);
        // The button is changed only on the UI thread, whichever thread the updater reports from;
        // the first real value also ends indeterminate mode.
        weakActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadButton.isIndeterminateProgressMode()) {
                    downloadButton.setIndeterminateProgressMode(false);
                }
                downloadButton.setProgress(progress);
            }
        });
    }

    @Override
    public void onDone(final boolean failed) {
        if (weakActivity == null || weakActivity.get() == null || weakActivity.get().isFinishing()) {
            return;
        }

        weakActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadButton.isIndeterminateProgressMode()) {
                    downloadButton.setIndeterminateProgressMode(false);
                }
                // On this button -1 is the error state and 100 is complete, so failure maps to -1
                // and success to 100.
                int progress = failed ?  -1 : 100;
                downloadButton.setProgress(progress);
            }
        });
    }

    /**
     * Called on every getView, so a recycled holder on screen re-registers itself as listener of
     * the updater it now shows.
     */
    public void bind(DataUpdater updater_, WeakReference<Activity> activity) {
        weakActivity = activity;
        updater = updater_;
        if (nameView.isAttachedToWindow()) {
            updater.setListener(this);
        }

        nameView.setText(updater.getLabel());
        versionView.setText(updater.describeVersion());
    }

}
