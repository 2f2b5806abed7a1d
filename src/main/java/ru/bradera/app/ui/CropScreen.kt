/*
 * Shows a page crop editor: the page preview is loaded off the main thread, four corner points are
 * laid over it for dragging, a filter is chosen with chips, and "Готово" hands the corners to the
 * crop step. The corners live in preview pixel coordinates throughout. The canvas converts them to
 * screen position using a scale and offset that it recomputes on every draw and shares with the
 * gesture handlers through state objects. applyCrop decodes the page file again at a resolution
 * derived from the quality settings and multiplies the corners by the full-size to preview width
 * ratio. It then warps, filters and writes a new JPEG, and swaps it into the session only when the
 * written file is non-empty.
 */
package ru.bradera.app.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.bradera.app.Prefs
import ru.bradera.app.pdf.PdfBuilder
import ru.bradera.app.scan.Images
import ru.bradera.app.scan.Quad
import kotlin.math.min

/**
 * Обрезка: четыре перетаскиваемых угла поверх превью страницы, выбор фильтра и сохранение.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CropScreen(state: AppState, index: Int, photo: Boolean = false) {
    // getOrNull turns an out-of-range index into null, which the early return further down handles
    // instead of throwing.
    val page = state.session.pages.getOrNull(index)
    val scope = rememberCoroutineScope()

    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    var quad by remember { mutableStateOf<Quad?>(null) }
    // The initial filter comes from the photo or the document preference. The MutableState itself,
    // not only its value, is handed to SelectFilterAction and applyCropAndFinish.
    val filterState = remember {
        mutableStateOf(if (photo) state.prefs.photoFilter else state.prefs.filter)
    }
    val filter by filterState
    val workingState = remember { mutableStateOf(false) }
    var working by workingState

    // Превью перечитывается при смене файла страницы или её поворота
    LaunchedEffect(page?.file?.path, page?.rotation) {
        if (page == null) return@LaunchedEffect
        // Decoding runs on the IO dispatcher, so a large page file does not block composition.
        val bmp = withContext(Dispatchers.IO) { loadPageBitmap(page) }
        if (bmp == null) {
            state.say("Страница не читается")
            state.go(Screen.Pages)
            return@LaunchedEffect
        }
        preview = bmp
        image = bmp.asImageBitmap()
        // Every reload, including after a rotation change, resets the corners to Quad.initial for
        // the new bitmap size, so earlier corner edits are dropped.
        quad = Quad.initial(bmp.width, bmp.height)
    }

    // Registered before the null-page check, so back navigation is intercepted even on the frame
    // that redirects away.
    BackHandler(onBack = GoToPagesAction(state))

    // Страницы с таким номером нет — уходим назад к списку
    if (page == null) {
        // Navigation runs in an effect rather than directly during composition. The return skips
        // building the Scaffold for a missing page.
        LaunchedEffect(Unit) { state.go(Screen.Pages) }
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { PageTitle(index) },
                navigationIcon = { BackIconButton(state) }
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Prefs.Filter.values().forEach { f ->
                            FilterChip(
                                selected = filter == f,
                                onClick = SelectFilterAction(f, filterState),
                                label = { FilterOptionTitle(f) }
                            )
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
                    ) {
                        // Reset rebuilds the initial quad from the preview dimensions, the same
                        // way the loading effect does.
                        OutlinedButton(
                            enabled = !working && preview != null,
                            onClick = {
                                val p = preview
                                if (p != null) quad = Quad.initial(p.width, p.height)
                            }
                        ) { Text("Сбросить") }
                        Button(
                            enabled = !working && quad != null && preview != null,
                            onClick = {
                                val q = quad
                                val p = preview
                                if (q != null && p != null) {
                                    // Set before launching so both buttons are disabled
                                    // immediately and a second tap cannot start another crop.
                                    working = true
                                    // The preview width sets the scale from preview to full size.
                                    scope.launch {
                                        // The preview width is passed because the quad is in
                                        // preview pixels and applyCrop needs it to compute the
                                        // scale factor.
                                        applyCropAndFinish(photo, state, index, q, p.width, filterState, workingState)
                                    }
                                }
                            }
                        ) {
                            if (working) {
                                CircularProgressIndicator()
                            } else {
                                Text("Готово")
                            }
                        }
                    }
                }
            }
        }
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
            val img = image
            val q = quad
            // A spinner is shown until the effect has produced both the bitmap and the corners.
            if (img == null || q == null) {
                CircularProgressIndicator()
            } else {
                CropCanvas(img, q, onQuadChange = { quad = it })
            }
        }
    }
}

/** Картинка с затемнённым за границей листа и редактируемыми кружками-углами. */
@Composable
private fun CropCanvas(image: ImageBitmap, quad: Quad, onQuadChange: (Quad) -> Unit) {
    val density = LocalDensity.current
    // Радиус, в котором палец захватывает угол, и радиус отрисованного кружка
    val grabRadius = with(density) { 48.dp.toPx() }
    val dotRadius = with(density) { 10.dp.toPx() }

    // Как вписали картинку — нужно и отрисовке, и обратному пересчёту пальца
    val scaleState = remember { mutableStateOf(1f) }
    val originX = remember { mutableStateOf(0f) }
    val originY = remember { mutableStateOf(0f) }
    var scale by scaleState
    var offsetX by originX
    var offsetY by originY
    val dragging = remember { mutableStateOf(-1) }
    // The pointerInput block restarts only when the image changes. This wrapper lets it read the
    // latest quad without restarting on each drag step.
    val currentQuad = rememberUpdatedState(quad)

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp, vertical = 8.dp)
            .pointerInput(image) {
                detectDragGestures(
                    onDragStart = CropCanvasPressHandler(grabRadius, originX, scaleState, originY, currentQuad, dragging),
                    onDragEnd = CropCanvasReleaseHandler(dragging),
                    onDragCancel = CropCanvasCancelHandler(dragging),
                    onDrag = CropCanvasDragHandler(image, onQuadChange, dragging, originX, scaleState, originY, currentQuad)
                )
            }
    ) {
        // Fits the image while keeping its aspect ratio. For example, on a 1000×1200 canvas with
        // an 800×1200 image, scale = min(1.25, 1.0) = 1.0, w = 800, h = 1200, offsetX = 100 and
        // offsetY = 0, centring it horizontally.
        scale = min(size.width / image.width, size.height / image.height)
        val w = image.width * scale
        val h = image.height * scale
        offsetX = (size.width - w) / 2f
        offsetY = (size.height - h) / 2f

        drawImage(
            image,
            dstOffset = IntOffset(offsetX.toInt(), offsetY.toInt()),
            dstSize = IntSize(w.toInt(), h.toInt())
        )

        // Each corner maps from preview pixels to canvas pixels as offset + coordinate × scale.
        val pts = List(4) { i ->
            Offset(offsetX + quad.xs[i] * scale, offsetY + quad.ys[i] * scale)
        }
        // Corners are joined in index order 0→3 and closed, so the outline follows the quad's own
        // point order.
        val path = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            for (i in 1 until 4) lineTo(pts[i].x, pts[i].y)
            close()
        }
        // Всё вне четырёхугольника — затемнить, так край обрезки виден сразу
        clipPath(path, ClipOp.Difference) {
            drawRect(Color.Black.copy(alpha = 0.55f), Offset(offsetX, offsetY), Size(w, h))
        }
        drawPath(path, BlueBright, style = Stroke(width = 3.dp.toPx()))
        pts.forEach { p ->
            drawCircle(Color.White, dotRadius, p)
            drawCircle(BlueBright, dotRadius * 0.6f, p)
        }
    }
}

/**
 * Вырезать и сохранить. Работает с файлом страницы в разрешении по настройкам качества,
 * а не с превью; углы пересчитываются из масштаба превью.
 */
internal fun applyCrop(
    state: AppState,
    index: Int,
    previewQuad: Quad,
    previewWidth: Int,
    filter: Prefs.Filter
): Boolean {
    // A page removed since the screen opened yields false with no file written.
    val page = state.session.pages.getOrNull(index) ?: return false
    // Длинная сторона листа A4 — около 11,7 дюйма
    val long = (state.prefs.quality.dpi * PdfBuilder.A4_LONG_INCHES).toInt()
    // Берём исходный файл страницы, а не превью
    val original = Images.decodeScaled(page.file, long) ?: return false
    // EXIF orientation is applied before the page's own rotation, so the full-size bitmap has the
    // orientation in which the corners were placed.
    val oriented = Images.applyExif(page.file, original)
    val fullSize = Images.rotate(oriented, page.rotation)

    // Example: with a 2480 px wide full-size bitmap and a 1240 px preview, the factor is 2.0, so a
    // corner at (100, 50) becomes (200, 100) before warping.
    val scaled = previewQuad
        .scaled(fullSize.width.toFloat() / previewWidth)
        .warp(fullSize)
    // warp может вернуть тот же bitmap — тогда его не освобождаем
    if (scaled !== fullSize) fullSize.recycle()

    val result = Images.applyFilter(scaled, filter)
    val out = state.session.newFile()
    Images.writeJpeg(result, out, state.prefs.quality.jpeg)
    // The filtered bitmap is released once written, because only the file is kept.
    result.recycle()

    // A zero-length output counts as a failed write. The new file is deleted and the session keeps
    // its previous page file.
    if (out.length() == 0L) {
        // Записать не вышло — оставляем прежнюю страницу
        out.delete()
        return false
    }

    // The page switches to the new file only after a successful write.
    state.session.replaceFile(index, out)
    return true
}
