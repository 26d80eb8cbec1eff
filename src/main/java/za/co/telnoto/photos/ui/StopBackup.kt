package za.co.telnoto.photos.ui

import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.await
import za.co.telnoto.photos.work.BackupWorker

suspend fun stopBackup(manager: WorkManager): Operation.State.SUCCESS {
    // await() suspends until cancelling finishes and throws if cancelling fails.
    return manager.cancelUniqueWork(BackupWorker.PERIODIC).await()
}
