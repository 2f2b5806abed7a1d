/*
 * Picks a 300×400 green page, opens its crop screen, drags the top-left corner, chooses the grey
 * filter and checks the saved result: its size matches the dragged quad's output size and its
 * centre pixel has equal colour channels. It then checks that the filter stays selected for that
 * page but does not carry over to a new camera photo. greenBounds finds the drawn page in a
 * screenshot, so drags can be given in image pixels.
 */
package ru.bradera.app

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import ru.bradera.app.scan.Quad
import ru.bradera.app.ui.Screen

/** Crop and filter a page; the filter is remembered for scans and photos apart. */
class CropTest : AppTest() {
    @Test
    fun dragCornerGreyFilterAndRememberedFilter() {
        pickFromGallery(jpeg("page", 300, 400, Color.GREEN))
        val original = state.session.pages[0].file
        click("1"); click("Скорректировать (обрезать/обзор)")
        rule.waitUntil(5_000) { greenBounds() != null }

        // where the page is drawn on screen; the top-left corner (5 % inset) is dragged to 25 %
        val (left, top, scale) = greenBounds()!!
        // Maps an image pixel to a screen point; e.g. with the page drawn at scale 2 from (10,
        // 50), image (15, 20) lands at (40, 90).
        fun screen(x: Float, y: Float) = Offset(left + x * scale, top + y * scale)
        val from = screen(15f, 20f)
        val to = screen(75f, 100f)
        rule.onRoot().performTouchInput {
            down(from)
            // Twenty intermediate moves rather than a jump, so the drag arrives as a sequence of
            // pointer moves.
            for (i in 1..20) moveTo(from + (to - from) * (i / 20f))
            up()
        }
        click("Ч-Б"); click("Готово")
        waitFor("Pages screen") { state.screen == Screen.Pages }

        val result = state.session.pages[0].file
        assertFalse(original.exists())
        val bitmap = BitmapFactory.decodeFile(result.path)
        // Expected corners in image pixels: the dragged one at (75, 100) and the rest still at the
        // 5 % inset, such as (285, 20) for the top-right of 300×400.
        val (width, height) = Quad(floatArrayOf(75f, 285f, 285f, 15f), floatArrayOf(100f, 20f, 380f, 380f)).outputSize()
        assertEquals(width.toFloat(), bitmap.width.toFloat(), 2f)
        assertEquals(height.toFloat(), bitmap.height.toFloat(), 2f)
        // Grey means red, green and blue agree within 3 at the centre pixel.
        val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        assertEquals(Color.red(pixel).toFloat(), Color.green(pixel).toFloat(), 3f)
        assertEquals(Color.blue(pixel).toFloat(), Color.green(pixel).toFloat(), 3f)

        click("1"); click("Скорректировать (обрезать/обзор)")
        rule.onNodeWithText("Ч-Б").assertIsSelected()
        back()

        installCamera()
        click("＋ Добавить"); click("Фото")
        shoot(jpeg("frame", 200, 300))
        assertEquals(Screen.Crop(1, photo = true), state.screen)
        rule.onNodeWithText("Цветной").assertIsSelected()
        rule.onNodeWithText("Ч-Б").assertIsNotSelected()
    }

    /** Left, top and scale of the green page on screen, or null while it isn't drawn. */
    private fun greenBounds(): Triple<Float, Float, Float>? {
        val shot = rule.onRoot().captureToImage().asAndroidBitmap()
        var minX = Int.MAX_VALUE; var maxX = -1; var minY = Int.MAX_VALUE
        for (y in 0 until shot.height) for (x in 0 until shot.width) {
            val p = shot.getPixel(x, y)
            if (Color.green(p) > 80 && Color.red(p) < 60 && Color.blue(p) < 60) {
                minX = minOf(minX, x); maxX = maxOf(maxX, x); minY = minOf(minY, y)
            }
        }
        // Scale is the green width in screen pixels over the image's 300 px, so 600 px wide gives
        // 2; no green pixel at all means the page isn't drawn yet.
        return if (maxX < 0) null else Triple(minX.toFloat(), minY.toFloat(), (maxX - minX + 1) / 300f)
    }
}
