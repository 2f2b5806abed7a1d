package ru.bradera.app.scan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * Съёмка страницы внешним приложением камеры (запасной путь без сканера ML Kit).
 */
object CameraCapture {

    /** Есть ли приложение, которое отвечает на ACTION_IMAGE_CAPTURE. */
    fun available(context: Context): Boolean =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.packageManager) != null

    /** Uri файла сессии через FileProvider: в него камера пишет кадр. */
    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
}
