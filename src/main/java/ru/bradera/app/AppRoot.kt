/*
 * Draws whichever screen AppState.screen names and layers the app-wide overlays on top: the
 * add-source dialog, one-shot toasts for AppState.message, a blocking progress dialog while
 * AppState.busy is set, and the update offer. Actions that leave the app (scanner, camera,
 * gallery, viewer, share, downloads, install) come in as callbacks, so the screens only report
 * taps, while they read and change the shared AppState themselves.
 */
package ru.bradera.app

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.bradera.app.data.DocStore
import ru.bradera.app.ui.AddSourceDialog
import ru.bradera.app.ui.AppState
import ru.bradera.app.ui.CropScreen
import ru.bradera.app.ui.DocsScreen
import ru.bradera.app.ui.PagesScreen
import ru.bradera.app.ui.Screen
import ru.bradera.app.ui.SettingsScreen
import ru.bradera.app.update.Updater

/**
 * Корень UI: экран из [AppState.screen], диалог источника страниц, сообщения (Toast),
 * окно долгой работы и предложение обновления.
 */
@Composable
fun AppRoot(
    state: AppState,
    onScan: () -> Unit,
    onCamera: () -> Unit,
    onPickFromGallery: () -> Unit,
    onSave: (name: String) -> Unit,
    onView: (DocStore.Doc) -> Unit,
    onShare: (DocStore.Doc) -> Unit,
    onCopyToDownloads: (DocStore.Doc) -> Unit,
    onCheckUpdate: () -> Unit,
    updateOffer: Updater.Latest?,
    onUpdateLater: () -> Unit,
    onUpdateInstall: () -> Unit,
) {
    // Local UI state, not part of AppState: both the Docs and Pages screens open the same source
    // dialog by setting it.
    var adding by remember { mutableStateOf(false) }
    // Keyed on Unit, so the document list is reloaded each time AppRoot enters composition,
    // including after the activity is recreated.
    LaunchedEffect(Unit) { state.refreshDocs() }

    // The smart-cast val lets the Crop branch read the page index and the photo flag it carries.
    when (val screen = state.screen) {
        Screen.Docs -> DocsScreen(state, onAdd = { adding = true }, onOpen = onView, onShare = onShare,
            onDownloads = onCopyToDownloads)
        Screen.Pages -> PagesScreen(state, onAdd = { adding = true }, onSave = onSave)
        is Screen.Crop -> CropScreen(state, screen.index, screen.photo)
        Screen.Settings -> SettingsScreen(state, onCheckUpdate)
    }

    // Each choice closes the dialog before calling out, so it is already gone when the other app's
    // result comes back.
    if (adding) {
        AddSourceDialog(
            onDismiss = { adding = false },
            onScan = { adding = false; onScan() },
            onPhoto = { adding = false; onCamera() },
            onGallery = { adding = false; onPickFromGallery() },
        )
    }

    // Каждое сообщение показывается один раз и сбрасывается
    val context = LocalContext.current
    val message = state.message
    // Keyed on the text: setting it back to null restarts the effect with nothing to show, so the
    // same text posted again changes the key and is shown again.
    LaunchedEffect(message) {
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            state.message = null
        }
    }

    // Neither back, an outside tap nor the empty onDismissRequest can close this; it stays until
    // the code that set busy clears it.
    state.busy?.let { text ->
        Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
            Surface(shape = MaterialTheme.shapes.large) {
                Row(Modifier.padding(24.dp), horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator()
                    Text(text)
                }
            }
        }
    }

    // Dismissing the dialog and «Позже» both call onUpdateLater; the dialog stays as long as the
    // caller passes a non-null offer.
    updateOffer?.let { latest ->
        AlertDialog(
            onDismissRequest = onUpdateLater,
            confirmButton = { TextButton(onClick = onUpdateInstall) { Text("Установить") } },
            dismissButton = { TextButton(onClick = onUpdateLater) { Text("Позже") } },
            title = { Text("Доступно обновление") },
            text = { Text("Версия ${latest.versionName}") },
        )
    }
}
