/*
 * Checks whether the app was installed from the Play Store, and builds Compose callbacks for
 * flexible Play in-app updates. The update manager is created once and kept across recompositions.
 * While the composable is in composition, a listener calls onDownloaded when a download finishes.
 * The check callback fetches update info, then starts or resumes the update flow through an
 * activity-result launcher, which reports its outcome through onMessage. The complete callback
 * installs the update once it has downloaded.
 */
package dk.welrodor.app.ui

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Any exception thrown by the package manager gives false instead of being passed on.
 */
fun isInstalledFromPlay(context: Context): Boolean = try {
    // API 30 and newer use getInstallSourceInfo, and older versions fall back to the deprecated
    // getInstallerPackageName.
    val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        context.packageManager.getInstallerPackageName(context.packageName)
    }
    // Only the Play Store package name counts, so a null or different installer gives false.
    installer == "com.android.vending"
} catch (e: Exception) {
    false
}

@Composable
fun rememberPlayUpdateActions(
    onMessage: (String) -> Unit,
    onDownloaded: () -> Unit,
): PlayUpdateActions {
    val context = LocalContext.current
    // This receives the result of the Play update dialog and turns its result code into a user
    // message.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> onMessage("Opdateringen hentes i baggrunden")
            Activity.RESULT_CANCELED -> onMessage("Opdateringen blev afbrudt")
            else -> onMessage("Opdateringen kunne ikke startes")
        }
    }
    val updateManager = remember { AppUpdateManagerFactory.create(context) }
    // Keyed on updateManager, the listener is registered once and unregistered when the composable
    // leaves composition.
    DisposableEffect(updateManager) {
        val listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) onDownloaded()
        }
        updateManager.registerListener(listener)
        onDispose { updateManager.unregisterListener(listener) }
    }
    // Remembering on the manager and launcher keeps the object stable. The onMessage and
    // onDownloaded lambdas captured here stay fixed until either key changes.
    return remember(updateManager, launcher) {
        PlayUpdateActions(
            check = {
                updateManager.appUpdateInfo
                    .addOnSuccessListener { info ->
                        val options = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                        // Order matters here. An update that has already downloaded calls
                        // onDownloaded before availability is checked, so no second download flow
                        // starts.
                        when {
                            info.installStatus() == InstallStatus.DOWNLOADED -> onDownloaded()
                            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ->
                                updateManager.startUpdateFlowForResult(info, launcher, options)
                            // Resume an update that is already in progress
                            info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ->
                                updateManager.startUpdateFlowForResult(info, launcher, options)
                            else -> onMessage("Du har den nyeste version")
                        }
                    }
                    .addOnFailureListener { onMessage("Kunne ikke tjekke opdatering via Google Play") }
            },
            complete = updateManager::completeUpdate,
        )
    }
}
