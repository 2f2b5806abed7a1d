/*
 * Shared Compose pieces for the page screens: a page thumbnail, an empty-state placeholder and a
 * dialog for choosing how to add pages. PageThumb loads its bitmap off the main thread through
 * produceState, then draws one of three ThumbState cases. AddSourceDialog builds three rows with
 * the private SourceOption, and each row passes its click to the matching callback. THUMB_SIDE is
 * the only value the pieces share.
 */
package ru.bradera.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.bradera.app.data.PageSession
import ru.bradera.app.scan.Images

/** Размер стороны миниатюры. */
const val THUMB_SIDE = 240

/** Миниатюра страницы (с учётом поворота), с ленивой загрузкой на IO-диспетчере. */
@Composable
fun PageThumb(page: PageSession.Page, modifier: Modifier = Modifier) {
    // The file path and rotation are the keys, so changing either one restarts the loader. Until
    // the first result arrives, the thumbnail shows Loading.
    val state by produceState<ThumbState>(ThumbState.Loading, page.file.path, page.rotation) {
        // Decoding runs on Dispatchers.IO so that file reads stay off the main thread. A null from
        // Images.thumbnail is shown as Missing rather than raised as an error.
        value = withContext(Dispatchers.IO) {
            val bitmap = Images.thumbnail(page.file, page.rotation, THUMB_SIDE)
            if (bitmap == null) ThumbState.Missing else ThumbState.Ready(bitmap.asImageBitmap())
        }
    }
    // The surfaceVariant fill gives the spinner and the error text a visible backdrop within
    // whatever size the caller's modifier sets.
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // Copying state into a local val lets the Ready branch smart-cast and read image, which a
        // delegated property does not allow.
        when (val current = state) {
            is ThumbState.Ready -> Image(
                bitmap = current.image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            ThumbState.Loading -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            ThumbState.Missing -> Text(
                "Файл\nнедоступен",
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center
            )
        }
    }
}

/** Пустое состояние с заголовком и подсказкой. */
@Composable
fun EmptyState(title: String, hint: String, modifier: Modifier = Modifier) {
    // Filling the space and centring both ways keeps the title and hint in the middle of whatever
    // area the caller provides.
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            title,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center
        )
        Text(
            hint,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

/** Диалог выбора источника для добавления страниц; пути обработки видны пользователю. */
@Composable
fun AddSourceDialog(
    onDismiss: () -> Unit,
    onScan: () -> Unit,
    onPhoto: () -> Unit,
    onGallery: () -> Unit
) {
    // Choosing an option calls only its own callback and does not close the dialog, so the caller
    // must stop showing it. The Cancel button and an outside tap both go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Добавить страницы") },
        text = {
            Column {
                // These hints tell the user which processing each source applies.
                SourceOption("Сканер", "Документ: поиск краёв, выравнивание, фильтры", onScan)
                SourceOption("Фото", "Паспорт, фото, цветной бланк: рамка и выравнивание, без фильтров", onPhoto)
                SourceOption("Из галереи", "Готовые снимки с телефона", onGallery)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}

@Composable
private fun SourceOption(title: String, hint: String, onClick: () -> Unit) {
    // The whole row is one button, so a tap on the title or the hint calls onClick. The
    // start-aligned Column keeps the text at the left instead of centred.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
