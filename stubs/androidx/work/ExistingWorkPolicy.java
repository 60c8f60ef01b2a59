// Stand-in for androidx.work's ExistingWorkPolicy: what enqueueUniqueWork does when work of the
// same name is still pending or running (APPEND: the new work runs after it).
package androidx.work;

public enum ExistingWorkPolicy {
    APPEND
}
