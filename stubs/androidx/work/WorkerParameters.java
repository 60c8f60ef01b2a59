// Stand-in for androidx.work's WorkerParameters: what WorkManager hands a worker it creates (the
// work id and input data).
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {

    final UUID id;
    final Data inputData;

    WorkerParameters(UUID id, Data inputData) {
        this.id = id;
        this.inputData = inputData;
    }
}
