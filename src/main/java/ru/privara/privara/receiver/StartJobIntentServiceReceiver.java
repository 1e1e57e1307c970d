package ru.privara.privara.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Enqueues a JobIntentService's work from a broadcast, for PendingIntents on Android O and later,
 * where a service cannot be started from the background.
 */
public class StartJobIntentServiceReceiver extends BroadcastReceiver {

    private static final String EXTRA_WORK = "work";
    private static final String EXTRA_JOB_ID = "job_id";

    /** A broadcast to this receiver carrying the work; its data keeps PendingIntents apart. */
    public static Intent getIntent(Context context, Intent work, int jobId) {
        return new Intent(context, StartJobIntentServiceReceiver.class)
                .setData(work.getData())
                .putExtra(EXTRA_WORK, work)
                .putExtra(EXTRA_JOB_ID, jobId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent work = intent.getParcelableExtra(EXTRA_WORK);
        if (work != null && work.getComponent() != null) {
            JobIntentService.enqueueWork(context, work.getComponent(), intent.getIntExtra(EXTRA_JOB_ID, 0), work);
        }
    }
}
