// Stand-in for androidx.work's WorkManager: runs enqueued workers one at a time, in order, on a
// background thread, so APPEND work of a busy name runs after the work before it.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkManager {

    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    private final Context appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private WorkManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized WorkManager getInstance(Context context) {
        // One per application: a new Application (a new process, or a new test) gets its own.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    public void enqueueUniqueWork(final String uniqueWorkName, ExistingWorkPolicy policy, final OneTimeWorkRequest work) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ListenableWorker worker = work.workerClass
                            .getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(appContext, new WorkerParameters(work.id, work.inputData));
                    if (worker instanceof Worker) {
                        ((Worker) worker).doWork();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Work " + work.id + " failed", e);
                }
            }
        });
    }
}
