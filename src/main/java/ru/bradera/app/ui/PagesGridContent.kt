/*
 * Shows the session's pages as a scrolling grid of 3:4 thumbnails, each marked with its position
 * number. The caller owns the grid's scroll state and the menuFor holder. Tapping a tile writes
 * that tile's list index into menuFor so the caller can act on that page.
 */
package ru.bradera.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// ── LazyVerticalGrid: миниатюры страниц с номером, нажатие открывает меню действий ──────────
@Composable
internal fun ColumnScope.PagesGrid(
    state: AppState,
    grid: LazyGridState,
    menuFor: MutableState<Int?>,
) {
    // weight(1f) gives the grid the column's leftover height. Adaptive fits as many columns of at
    // least 150dp as the width allows: 360dp minus 20dp padding leaves 340dp, and with 10dp gaps
    // that gives two 165dp columns.
    LazyVerticalGrid(state = grid,
        modifier = Modifier.weight(1f).fillMaxWidth(),
        columns = GridCells.Adaptive(minSize = 150.dp),
        contentPadding = PaddingValues(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keying by page id keeps each tile's identity when pages move or are removed, and ids
        // must be unique or the grid throws.
        itemsIndexed(state.session.pages, key = { _, p -> p.id }) { i, page ->
            Box(Modifier.aspectRatio(3f / 4f).clip(RoundedCornerShape(10.dp))
                .clickable { menuFor.value = i }) {
                PageThumb(page, Modifier.fillMaxSize())
                // номер страницы в левом верхнем углу
                Surface(Modifier.align(Alignment.TopStart), shape = RoundedCornerShape(bottomEnd = 10.dp),
                    color = MaterialTheme.colorScheme.primary) {
                    // Shows the index as a 1-based number, so index 0 reads "1".
                    Text("${i + 1}", Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
        }
    }
}
