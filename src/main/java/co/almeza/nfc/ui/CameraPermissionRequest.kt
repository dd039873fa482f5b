package co.almeza.nfc.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal fun requestCameraPermissionIfMissing(
  permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  hasCameraPermission: MutableState<Boolean>,
) {
  // Never updates hasCameraPermission itself, so a stale true skips the system prompt.
  if (!hasCameraPermission.value) {
    permissionLauncher.launch(Manifest.permission.CAMERA)
  }
}
