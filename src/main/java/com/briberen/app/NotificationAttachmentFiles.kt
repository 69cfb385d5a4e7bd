/*
 * Downloads notification attachments into a per-app cache folder, reuses cached copies, and either
 * hands them to another app or decodes them as scaled bitmaps. cache runs the synchronized
 * download on the IO dispatcher, and downloadAndOpen passes the file it returns to openFile, which
 * shares it through a FileProvider URI. download checks the URL, file name, MIME type and declared
 * size before touching the network, prunes stale cache entries, and returns an existing copy when
 * one with the same key is present. Failures surface as IOException carrying a user-facing
 * message.
 */
package com.briberen.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.briberen.app.data.BriberenClientPolicy
import com.briberen.app.data.NotificationAttachment
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object NotificationAttachmentFiles {
    /**
     * 25 MiB (26,214,400 bytes), enforced against the declared size, the Content-Length and the
     * bytes actually streamed.
     */
    private const val MAX_FILE_BYTES = 25L * 1024 * 1024
    /**
     * Seven days, 604,800,000 ms, measured against each cached file's last-modified time.
     */
    private const val CACHE_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
    /**
     * With redirects disabled, a 3xx reply comes back to download as an unsuccessful response and
     * is rejected instead of being fetched from the new address. The two-minute call timeout
     * covers the whole exchange, including reading the body.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(Duration.ofMinutes(2))
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    suspend fun downloadAndOpen(
        context: Context,
        attachment: NotificationAttachment,
        briberenBaseUrl: String,
        userToken: String
    ) {
        val file = cache(context, attachment, briberenBaseUrl, userToken)
        openFile(context, attachment, file)
    }

    suspend fun cache(
        context: Context,
        attachment: NotificationAttachment,
        briberenBaseUrl: String,
        userToken: String
    ): File = withContext(Dispatchers.IO) {
        download(context, attachment, briberenBaseUrl, userToken)
    }

    /**
     * A first pass reads only the dimensions, and non-positive values mean the file is not a
     * decodable image, so the method returns null. The sample size then doubles until both sides
     * fit within twice maxDimension. For example, 4000x3000 with maxDimension 500 gives a limit of
     * 1000: size 2 leaves 2000 wide, so it goes to 4 and the bitmap decodes at about 1000x750.
     */
    suspend fun decodeBitmap(file: File, maxDimension: Int): Bitmap? = withContext(Dispatchers.IO) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
        var sampleSize = 1
        while (
            bounds.outWidth / sampleSize > maxDimension * 2 ||
            bounds.outHeight / sampleSize > maxDimension * 2
        ) {
            sampleSize *= 2
        }
        BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize }
        )
    }

    /**
     * The authority is the package name plus ".fileprovider", and FileProvider only builds a URI
     * for files under a path that provider is set up to share.
     */
    fun openFile(context: Context, attachment: NotificationAttachment, file: File) {
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file
        )
        val mimeType = resolveMimeType(attachment, file.name)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // NEW_TASK lets a non-Activity context start the viewer, and the read grant lets the
            // receiving app open the content URI.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // This converts the failure to IOException, so callers deal with a single exception
            // type for every failure here.
            throw IOException("На устройстве нет приложения для открытия этого файла.")
        }
    }

    /**
     * Synchronized on the object, so parallel cache calls run one at a time and cleanup never
     * overlaps another call's write in this process.
     */
    @Synchronized
    private fun download(
        context: Context,
        attachment: NotificationAttachment,
        briberenBaseUrl: String,
        userToken: String
    ): File {
        val url: HttpUrl = attachment.url.toHttpUrlOrNull()
            ?: throw IOException("Ссылка на вложение некорректна.")
        // Every check up to the cache lookup runs before any disk or network work.
        if (url.scheme != "https" && url.scheme != "http") {
            throw IOException("Поддерживаются только ссылки HTTP и HTTPS.")
        }
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw IOException("Ссылка на вложение содержит недопустимые данные.")
        }

        val fileName = safeFileName(attachment.fileName, url.encodedPath)
        val resolvedMimeType = resolveMimeType(attachment, fileName)
        if (!isSupportedMimeType(resolvedMimeType)) {
            throw IOException("Этот тип вложения не поддерживается.")
        }
        // A missing declared size skips this check, and the streaming loop still enforces the cap.
        attachment.size?.let {
            if (it > MAX_FILE_BYTES) {
                throw IOException("Вложение превышает максимальный размер 25 МБ.")
            }
        }

        // The server URL is used only to decide whether the bearer token may accompany the
        // request.
        val serverUrl = briberenBaseUrl.toHttpUrlOrNull()
            ?: throw IOException("Адрес облака некорректен.")

        val cacheDir = File(context.cacheDir, "briberen-attachments").apply {
            if (!exists() && !mkdirs()) {
                throw IOException("Не удалось подготовить хранилище вложений.")
            }
        }
        // The key hashes the base URL, token and attachment URL into 64 hex characters, so the
        // same link under another account or server gets its own file.
        val cacheKey = MessageDigest.getInstance("SHA-256")
            .digest("$briberenBaseUrl|$userToken|$url".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val destination = File(cacheDir, "${cacheKey}_$fileName")

        // Удаляем устаревшие файлы из кэша (старше 7 дней)
        cacheDir.listFiles()?.filter {
            System.currentTimeMillis() - it.lastModified() > CACHE_MAX_AGE_MS
        }?.forEach {
            it.delete()
        }

        // A hit needs a non-empty file no larger than the cap. Refreshing the timestamp shields it
        // from age pruning and moves it to the end of size-based eviction.
        if (destination.isFile && destination.length() in 1..MAX_FILE_BYTES) {
            destination.setLastModified(System.currentTimeMillis())
            return destination
        }

        val request = Request.Builder().url(url).get().apply {
            // The token is attached only when the policy allows it for this server/attachment pair
            // and the token is not blank.
            if (BriberenClientPolicy.canSendAttachmentToken(serverUrl, url) && userToken.isNotBlank()) {
                header("Authorization", "Bearer $userToken")
            }
        }.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException(
                    if (response.isRedirect) {
                        "Сервер перенаправил вложение на другой адрес."
                    } else {
                        "Не удалось загрузить вложение (${response.code})."
                    }
                )
            }
            if (
                response.request.url.scheme != "https" &&
                response.request.url.scheme != "http"
            ) {
                throw IOException("Сервер перенаправил на недопустимую ссылку.")
            }
            // This normalizes the header, so "Text/HTML; charset=utf-8" becomes "text/html", and a
            // missing or blank header becomes null.
            val responseType = response.header("Content-Type")
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase()
                ?.takeIf(String::isNotBlank)
            if (responseType == "text/html" || responseType == "application/xhtml+xml") {
                throw IOException("Ссылка вернула веб-страницу вместо файла.")
            }
            // The policy compares the type resolved before the request with the served type, which
            // may be null.
            if (!BriberenClientPolicy.acceptsTransportMime(resolvedMimeType, responseType)) {
                throw IOException("Тип загруженного файла не совпадает с данными вложения.")
            }
            // An unknown length reports -1 and passes, leaving the streaming loop to enforce the
            // limit.
            if ((response.body?.contentLength() ?: -1L) > MAX_FILE_BYTES) {
                throw IOException("Вложение превышает максимальный размер 25 МБ.")
            }

            // Проверяем общий размер кэша и удаляем старые файлы, если превышен лимит
            var totalCacheSize = cacheDir.listFiles()?.sumOf { it.length() } ?: 0L
            // Oldest files go first until the total falls to 75 MiB or below, for example 80 MiB
            // minus 3 MiB and 4 MiB files leaves 73 MiB. A failed delete does not lower the
            // running total.
            if (totalCacheSize > 75L * 1024 * 1024) { // 75 МБ как порог очистки
                cacheDir.listFiles()?.sortedBy { it.lastModified() }?.forEach { file ->
                    if (totalCacheSize > 75L * 1024 * 1024) {
                        val fileSize = file.length()
                        if (file.delete()) {
                            totalCacheSize -= fileSize
                        }
                    }
                }
            }

            val input = response.body?.byteStream() ?: throw IOException("Файл пуст.")
            var copiedBytes = 0L
            try {
                input.use { body ->
                    BufferedOutputStream(destination.outputStream()).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = body.read(buffer)
                            if (read < 0) break
                            copiedBytes += read
                            // The size check runs before the write, so the file never holds more
                            // than the cap.
                            if (copiedBytes > MAX_FILE_BYTES) {
                                throw IOException("Вложение превышает максимальный размер 25 МБ.")
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                if (copiedBytes == 0L) throw IOException("Сервер вернул пустой файл.")
            } catch (cause: Throwable) {
                // Any failure, including coroutine cancellation, removes the partial file so a
                // later call cannot treat it as cached.
                destination.delete()
                throw cause
            }
        }
        return destination
    }

    /**
     * The name falls back from the attachment's name to the last URL path segment, which is still
     * percent-encoded, and then to "attachment.bin". Only the part after the last slash or
     * backslash is kept, and disallowed characters become underscores, so "dir\report v2?.pdf"
     * becomes "report v2_.pdf".
     */
    private fun safeFileName(fileName: String?, encodedPath: String): String {
        val candidate = fileName
            ?.takeIf(String::isNotBlank)
            ?: encodedPath.substringAfterLast('/').takeIf(String::isNotBlank)
            ?: "attachment.bin"
        val safe = candidate
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[^A-Za-zА-Яа-я0-9._ -]"), "_")
            .trim()
            .take(100)
        return safe.ifBlank { "attachment.bin" }
    }

    /**
     * The order is the CSV policy result, then the declared type unless it is the generic
     * octet-stream, then an extension lookup, then the declared value or octet-stream. For
     * example, a declared octet-stream with "scan.PDF" resolves through "pdf" to application/pdf.
     */
    private fun resolveMimeType(attachment: NotificationAttachment, fileName: String): String {
        val declaredType = attachment.mimeType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
        BriberenClientPolicy.csvMimeType(fileName, declaredType)?.let { return it }
        if (
            !declaredType.isNullOrBlank() &&
            declaredType != "application/octet-stream"
        ) {
            return declaredType
        }

        val extension = fileName.substringAfterLast('.', "").lowercase()
        val mappedType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension)
        if (mappedType != null) return mappedType

        return declaredType ?: "application/octet-stream"
    }

    private fun isSupportedMimeType(mimeType: String): Boolean {
        // Any image subtype is accepted, and everything else must be one of the listed document
        // types.
        return mimeType.startsWith("image/") ||
                mimeType in setOf(
                    "application/pdf",
                    "text/plain",
                    "text/csv",
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                )
    }

    private fun mimeTypesMatch(expected: String, actual: String): Boolean {
        return expected == actual || (expected == "image/*" && actual.startsWith("image/"))
    }
}
