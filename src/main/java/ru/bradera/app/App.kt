package ru.bradera.app

import android.app.Application

import java.io.File

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        cleanOldSessions()
    }

    /**
     * Удаляем папки сессий в pages старше суток и временную папку pages в кэше.
     * Папка docs (сами PDF) не трогается.
     */
    private fun cleanOldSessions() {
        // Cleanup errors are swallowed, so app startup never fails because of them.
        try {
            // Only session folders last modified more than 24 hours ago (86,400,000 ms) are
            // removed.
            val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
            File(filesDir, "pages").listFiles()?.forEach { dir ->
                if (dir.isDirectory && dir.lastModified() < cutoff) dir.deleteRecursively()
            }
            // временная папка pages во внутреннем кэше
            File(cacheDir, "pages").deleteRecursively()
        } catch (_: Exception) {}
    }
}
