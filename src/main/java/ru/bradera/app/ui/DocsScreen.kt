/*
 * Lists saved PDFs from AppState.docs, or an empty-state text when there are none, and hosts the
 * rename and delete dialogs for one document at a time. The two holders below are handed to
 * DocsScreenList; a non-null value opens the matching dialog for that document, and the rename
 * dialog clears it on either button. DocRow draws one document: a thumbnail and page count read
 * off the main thread, its size, its date and a menu of actions.
 */
package ru.bradera.app.ui

import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.bradera.app.data.DocStore
import ru.bradera.app.data.Thumbs

/** Список сохранённых PDF: открыть, отправить, переименовать, копия в «Загрузки», удалить. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocsScreen(
    state: AppState,
    onAdd: () -> Unit,
    onOpen: (DocStore.Doc) -> Unit,
    onShare: (DocStore.Doc) -> Unit,
    onDownloads: (DocStore.Doc) -> Unit,
) {
    val renaming = remember { mutableStateOf<DocStore.Doc?>(null) }
    val deleting = remember { mutableStateOf<DocStore.Doc?>(null) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("PDF Сканер") }, actions = { DocsScreenNavIcon(state)() }) },
        floatingActionButton = { ExtendedFloatingActionButton(onClick = onAdd) { Text("＋ Добавить") } }
    ) { padding ->
        if (state.docs.isEmpty()) {
            // The scaffold padding keeps the text clear of the top bar.
            EmptyState("Документов пока нет", "Нажмите «Добавить», чтобы отсканировать первый документ.", Modifier.padding(padding))
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding),
                content = DocsScreenList(state, onOpen, onShare, renaming, onDownloads, deleting))
        }
    }

    // The holder is cleared before renameDoc runs, so the dialog closes whether or not the new
    // name is accepted; in the tests a taken name leaves the file in place and shows a message.
    renaming.value?.let { doc ->
        NameDialog(doc.name, onDismiss = { renaming.value = null },
            onConfirm = { renaming.value = null; state.renameDoc(doc, it) })
    }

    // The confirm button goes through DocsScreenDeleteConfirmClick, while back, an outside tap and
    // «Отмена» all go through DismissDeleteAction(deleting); the tests show the file is removed
    // only after confirming.
    deleting.value?.let { doc ->
        AlertDialog(
            onDismissRequest = DismissDeleteAction(deleting),
            confirmButton = { TextButton(onClick = DocsScreenDeleteConfirmClick(state, doc, deleting)) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = DismissDeleteAction(deleting)) { Text("Отмена") } },
            title = { Text("Удалить документ?") },
            text = { Text(doc.name) }
        )
    }
}

/** Строка документа: миниатюра первой страницы, имя, число страниц, размер и дата; меню действий. */
@Composable
fun DocRow(
    doc: DocStore.Doc,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onRename: () -> Unit,
    onDownloads: () -> Unit,
    onDelete: () -> Unit,
) {
    // Число страниц и миниатюра читаются из PDF вне главного потока
    val info by produceState<Thumbs.Info?>(null, doc) { value = withContext(Dispatchers.IO, DocRowInfoLoader(doc)) }
    // Per-row open state of the «⋮» menu; each item below receives this holder along with its
    // callback.
    val menu = remember { mutableStateOf(false) }
    // Android's short form: a byte count becomes a rounded value with a unit, such as 1.2 MB for
    // about 1,230,000 bytes.
    val size = Formatter.formatShortFileSize(LocalContext.current, doc.size)
    // doc.modified is taken as epoch milliseconds and shown as day.month.year hour:minute in the
    // default locale.
    val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(doc.modified))

    // The supporting line is listOfNotNull joined with « · »: before the PDF is read only size and
    // date show, and afterwards a page count such as «2 стр.» leads; tests wait for that text to
    // know the row is loaded.
    ListItem(
        modifier = Modifier.clickable(onClick = onOpen),
        leadingContent = {
            Box(Modifier.size(48.dp, 64.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
                // The fixed 48×64 dp box with its background stands in until the thumbnail
                // arrives, so rows keep their height; Fit keeps the page's aspect ratio inside it.
                info?.thumb?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            }
        },
        headlineContent = { Text(doc.name) },
        supportingContent = { Text(listOfNotNull(info?.let { "${it.pageCount} стр." }, size, date).joinToString(" · ")) },
        trailingContent = {
            Box {
                // The menu button is a text label, and the tests find it by this text.
                TextButton(onClick = { menu.value = true }) { Text("⋮") }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    DropdownMenuItem(text = { Text("Отправить") }, onClick = DocRowShareClick(onShare, menu))
                    DropdownMenuItem(text = { Text("Переименовать") }, onClick = DocRowRenameClick(onRename, menu))
                    DropdownMenuItem(text = { Text("В «Загрузки»") }, onClick = DocRowDownloadsClick(onDownloads, menu))
                    DropdownMenuItem(text = { Text("Удалить") }, onClick = DocRowDeleteClick(onDelete, menu))
                }
            }
        }
    )
}
