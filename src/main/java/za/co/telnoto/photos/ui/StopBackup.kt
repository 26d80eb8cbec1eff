package za.co.telnoto.photos.ui

import androidx.work.Operation
import androidx.work.WorkManager

suspend fun stopBackup(manager: WorkManager): Operation.State.SUCCESS {
    // get() blocks until cancelling finishes and throws if cancelling fails.
    return manager.cancelUniqueWork("kestrel-photos-backup-periodic").result.get()
}
