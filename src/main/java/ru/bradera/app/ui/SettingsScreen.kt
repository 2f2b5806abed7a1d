/*
 * Edits the PDF preferences held in AppState.prefs: page size and quality as radio groups built
 * from the Prefs enums, a switch for the Downloads copy, and a button that hands off to
 * onCheckUpdate. Each control keeps a local Compose copy of its value, read from prefs when the
 * screen enters composition; every change writes both the copy, so the control redraws, and the
 * pref. System back and the top-bar arrow both return to the Docs screen.
 */
package ru.bradera.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.bradera.app.Prefs

/** Настройки PDF: размер страницы, качество, копия в «Загрузки»; ручная проверка обновлений. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(state: AppState, onCheckUpdate: () -> Unit) {
    val prefs = state.prefs
    var pageSize by remember { mutableStateOf(prefs.pageSize) }
    var quality by remember { mutableStateOf(prefs.quality) }
    var toDownloads by remember { mutableStateOf(prefs.toDownloads) }

    // System back does the same as the arrow in the top bar.
    BackHandler { state.go(Screen.Docs) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = {
                    IconButton(onClick = { state.go(Screen.Docs) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Размер страницы", style = MaterialTheme.typography.titleSmall)
            // One row per enum entry, in declaration order; a row is selected when its entry
            // equals the local copy.
            Prefs.PageSize.entries.forEach { v ->
                Choice(v.title, pageSize == v) { pageSize = v; prefs.pageSize = v }
            }
            Text("Качество", style = MaterialTheme.typography.titleSmall)
            Prefs.Quality.entries.forEach { v ->
                Choice(v.title, quality == v) { quality = v; prefs.quality = v }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the label the remaining width, which pushes the switch to the
                // end of the row.
                Text("Копия в «Загрузки» при сохранении", Modifier.weight(1f))
                Switch(checked = toDownloads, onCheckedChange = { toDownloads = it; prefs.toDownloads = it })
            }
            OutlinedButton(onClick = onCheckUpdate) { Text("Проверить обновления") }
        }
    }
}

/**
 * A radio row: the whole row is the click target with the RadioButton role, so tapping the label
 * selects the option and accessibility reads it as one radio button.
 */
@Composable
private fun Choice(title: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // onClick = null leaves the click to the row, so there is one handler and one semantics
        // node for the choice.
        RadioButton(selected = selected, onClick = null)
        Text(title)
    }
}
