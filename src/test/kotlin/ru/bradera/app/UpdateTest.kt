/*
 * Runs the update check against a MockWebServer whose /latest URL reaches Updater through a system
 * property, set before each test and cleared after. Each check takes the next queued response in
 * order, so a test queues one answer for each check it makes. finishDownload plays the system's
 * part in the download by hand; after it the app either starts the install or reports the failure.
 */
package ru.bradera.app

import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.lifecycle.Lifecycle
import java.io.File
import java.net.URL
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import ru.bradera.app.update.Updater

/** The update check against a server on this machine, the offer, download and install. */
class UpdateTest : AppTest() {
    /**
     * JUnit makes a new instance for each test, so each test has its own server.
     */
    private val server = MockWebServer()

    @Before
    fun pointAtServer() {
        System.setProperty("ru.bradera.app.latestUrl", server.url("/latest").toString())
    }

    @After
    fun stopServer() {
        System.clearProperty("ru.bradera.app.latestUrl")
        server.shutdown()
    }

    /**
     * versionName is 1.<code>, so 14 shows as Версия 1.14; size 4 matches the four bytes of the
     * APK! body.
     */
    private fun latest(code: Int, apk: String = server.url("/app.apk").toString(), page: String = "") =
        server.enqueue(MockResponse().setBody("""{"versionCode":$code,"versionName":"1.$code","apk":"$apk","page":"$page","size":4}"""))

    private fun offerShown() = rule.waitUntil(5_000) { rule.onAllNodes(hasText("Версия 1.14")).fetchSemanticsNodes().isNotEmpty() }

    /** DownloadManager's part: the first request ends with [status] and the system's broadcast. */
    private fun finishDownload(status: Int): DownloadManager.Request {
        val dm = activity.getSystemService(DownloadManager::class.java)
        // Takes request 0, the first one queued; on success it fetches the request's URI and
        // writes the body to the request's destination.
        val request = shadowOf(dm).getRequest(0)
        val shadow = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        if (status == DownloadManager.STATUS_SUCCESSFUL) File(shadow.destination.path!!).writeBytes(URL(shadow.uri.toString()).readBytes())
        shadow.status = status
        // The broadcast carries id 0, and idling the main looper lets the app's receiver run
        // before this returns.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        ShadowLooper.idleMainLooper()
        return request
    }

    @Test
    fun automaticCheckOffersDownloadsAndInstalls() {
        // Two answers, in order: the manifest, then the APK body.
        latest(14)
        server.enqueue(MockResponse().setBody("APK!"))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false) // the shadow keeps it between tests
        // The clock moves 31 s forward and the activity pauses and resumes, which this test needs
        // for the automatic check to run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        offerShown()

        click("Установить")
        // the app may not install yet: the user allows it on the system's screen and comes back
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Without the permission, Установить first opens the system's unknown-sources screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, answer().action)
        // The download was requested from the manifest's apk URL.
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(finishDownload(DownloadManager.STATUS_SUCCESSFUL))
        assertEquals(server.url("/app.apk").toString(), request.uri.toString())
        // The install intent is a VIEW of the APK type whose content URI reads back APK! and
        // carries the read grant.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("APK!", activity.contentResolver.openInputStream(install.data!!)!!.reader().readText())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun nothingOfferedForSameVersionNoLinkHttpErrorOrBrokenJson() {
        // Five answers for five checks: 13 is not newer; 14 with neither link; 14 with only a
        // page, which becomes apkUrl; HTTP 500; broken JSON. Only the third gives an offer.
        latest(13)
        latest(14, apk = "")
        latest(14, apk = "", page = "https://example.org/page")
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("{broken"))
        assertNull(Updater.fetchNewer())
        assertNull(Updater.fetchNewer())
        assertEquals("https://example.org/page", Updater.fetchNewer()!!.apkUrl)
        assertNull(Updater.fetchNewer())
        assertNull(Updater.fetchNewer())
    }

    @Test
    fun manualCheckSaysLatestThenFailedDownloadSaysSo() {
        // The first manual check gets 13 and says the latest version is installed; the second
        // check gets 14.
        latest(13)
        latest(14)
        openSettings()
        click("Проверить обновления")
        waitForToast("Установлена последняя версия")

        // With the permission already granted, Установить goes straight to the download, which
        // fails here.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        click("Проверить обновления")
        offerShown()
        click("Установить")
        finishDownload(DownloadManager.STATUS_FAILED)
        waitForToast("Не удалось скачать обновление")
    }
}
