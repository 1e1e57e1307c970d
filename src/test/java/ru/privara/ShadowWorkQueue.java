package ru.privara;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the work that the app's JobIntentServices enqueue, which Robolectric's JobScheduler drops,
 * so that a test runs it as the system would (registered in robolectric.properties).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowWorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Object[]> sQueue = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        sQueue.add(new Object[]{RuntimeEnvironment.getApplication(), job, work});
        return super.enqueue(job, work);
    }

    /** Runs the enqueued work, and the work that it enqueues in turn, in order. */
    @SuppressWarnings("unchecked")
    public static void runAll() throws Exception {
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        while (!sQueue.isEmpty()) {
            Object[] item = sQueue.remove(0);
            if (item[0] != RuntimeEnvironment.getApplication()) {
                continue;
            }
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(((JobInfo) item[1]).getService().getClassName());
            onHandleWork.invoke(Robolectric.buildService(service).create().get(), ((JobWorkItem) item[2]).getIntent());
        }
    }
}
