/*
 * Shows the pages scanned so far in the current session and lets the user add pages, change single
 * pages, drop the draft or finish it under a chosen name. Three flags decide which dialog is open:
 * the page-menu index, the discard prompt and the name prompt. The page-menu and discard flags are
 * kept as MutableState objects so that PagesGrid and the discard handlers can reach them directly.
 * Leaving the screen clears the session only when it has no pages; otherwise it asks first. Saving
 * passes the typed name to onSave.
 */
package ru.bradera.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * TopAppBar is an experimental Material 3 API, so the screen has to opt in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PagesScreen(state: AppState, onAdd: () -> Unit, onSave: (name: String) -> Unit) {
    // Index of the page whose action menu is open, or null when no menu is shown; the state object
    // itself is handed to PagesGrid below.
    val menuForState = remember { mutableStateOf<Int?>(null) }
    var menuFor by menuForState
    // Kept as a state object so the confirm and dismiss handlers of the discard dialog can read
    // and change it.
    val askDiscardState = remember { mutableStateOf(false) }
    var askDiscard by askDiscardState
    var askName by remember { mutableStateOf(false) }

    // Back: если черновик не пуст — спроси, иначе очистить сессию и назад к списку
    val leave = {
        if (state.session.pages.isEmpty()) { state.session.clear(); state.go(Screen.Docs) }
        else { askDiscard = true }
    }
    // The system back gesture runs the same check as the arrow in the top bar, so a draft with
    // pages is never dropped silently.
    BackHandler { leave() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Страниц: ${state.session.pages.size}") },
                navigationIcon = { IconButton(onClick = leave) { Text("←") } }
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Row(Modifier.padding(12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onAdd, modifier = Modifier.weight(1f)) { Text("＋ Добавить") }
                    // Disabled while there are no pages, so the name dialog and onSave cannot be
                    // reached for an empty document.
                    Button(
                        onClick = { askName = true },
                        enabled = state.session.pages.isNotEmpty(),
                        modifier = Modifier.weight(1f)
                    ) { Text("Завершить") }
                }
            }
        }
    ) { padding ->
        if (state.session.pages.isEmpty()) {
            EmptyState("Ни одной страницы", "Нажмите «Добавить», чтобы снять документ или выбрать фото.", Modifier.padding(padding))
        } else {
            // The grid state is remembered inside this branch. If the list becomes empty, that
            // state leaves composition and the scroll position starts fresh when pages come back.
            Column(Modifier.padding(padding)) { PagesGrid(state, rememberLazyGridState(), menuForState) }
        }
    }

    // Меню действий со страницей
    menuFor?.let { i ->
        val total = state.session.pages.size
        // The index i and total are read when the dialog is composed. With 3 pages and i = 2,
        // "Ниже" is disabled because 2 < 2 is false. Every action also sets menuFor to null, so
        // the dialog closes.
        AlertDialog(
            onDismissRequest = { menuFor = null },
            confirmButton = { TextButton(onClick = { menuFor = null }) { Text("Закрыть") } },
            title = { Text("Страница ${i + 1}") },
            text = {
                Column {
                    // move takes a delta. This is disabled for the first page, so the page never
                    // moves above index 0.
                    TextButton(onClick = { state.session.move(i, -1); menuFor = null },
                        enabled = i > 0, modifier = Modifier.fillMaxWidth()) { Text("Выше") }
                    // This is disabled for the last page, so the page never moves past index total-1.
                    TextButton(onClick = { state.session.move(i, 1); menuFor = null },
                        enabled = i < total - 1, modifier = Modifier.fillMaxWidth()) { Text("Ниже") }
                    TextButton(onClick = { state.session.rotate(i); menuFor = null },
                        modifier = Modifier.fillMaxWidth()) { Text("Повернуть на 90°") }
                    // The menu is closed before navigating, so it is not open when this screen is
                    // shown again.
                    TextButton(onClick = { menuFor = null; state.go(Screen.Crop(i)) },
                        modifier = Modifier.fillMaxWidth()) { Text("Скорректировать (обрезать/обзор)") }
                    TextButton(onClick = { state.session.remove(i); menuFor = null },
                        modifier = Modifier.fillMaxWidth()) { Text("Удалить") }
                }
            }
        )
    }

    if (askDiscard) {
        AlertDialog(
            onDismissRequest = { askDiscard = false },
            confirmButton = {
                TextButton(onClick = PagesScreenDiscardConfirm(state, askDiscardState)) { Text("Отбросить") }
            },
            dismissButton = { TextButton(onClick = PagesScreenDismissDiscard(askDiscardState)) { Text("Остаться") } },
            title = { Text("Отбросить документ?") },
            text = { Text("Несохранённые страницы будут удалены.") }
        )
    }

    if (askName) {
        // The dialog is hidden before onSave runs, so it cannot be confirmed twice.
        NameDialog(defaultDocName(), onDismiss = { askName = false }, onConfirm = { askName = false; onSave(it) })
    }
}

@Composable
fun NameDialog(initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so initial is read only the first time the dialog is composed. Edits
    // are kept until the dialog leaves composition.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(name) }, enabled = name.isNotBlank()) { Text("Сохранить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Название документа") },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
    )
}

/**
 * The name is built from the current device time, to the minute, in the default locale. Two
 * documents saved within the same minute get the same default name.
 */
fun defaultDocName(): String =
    "Скан " + SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.getDefault()).format(Date())
