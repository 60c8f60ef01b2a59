// Stand-in for androidx.work's ExistingWorkPolicy: what enqueueUniqueWork does when work of the
// same name is still pending or running (KEEP: the new work is dropped).
package androidx.work;

public enum ExistingWorkPolicy {
    KEEP
}
