/*
 * Shows one notification in full: a header card with service, optional project, title, status,
 * creation time and body, then a card listing its attachments split into images and other files. A
 * launched effect downloads each image attachment into a cache and fills three maps keyed by
 * attachment URL (cached files, preview bitmaps, error messages). The list reads those maps to
 * show a thumbnail, a spinner or a broken-image icon, and a tap either opens the viewer or
 * retries. Setting viewerImageUrl opens a full-screen dialog, where a second effect decodes a
 * larger bitmap from the cached file for ZoomableNotificationImage. Other files download and open
 * on tap, with at most one URL marked as in progress.
 */
package com.briberen.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Attachment
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.briberen.app.data.BriberenClientPolicy
import com.briberen.app.data.NotificationAttachment
import com.briberen.app.data.NotificationRecord
import com.briberen.app.ui.theme.AppBackground
import com.briberen.app.ui.theme.AppBlue
import com.briberen.app.ui.theme.AppSurface
import com.briberen.app.ui.theme.AppSurfaceMuted
import com.briberen.app.ui.theme.AppText
import com.briberen.app.ui.theme.AppTextMuted
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The base URL and token are only passed through to NotificationAttachmentFiles for caching and
 * downloading; showCompany decides whether projectName appears under the service name.
 */
@Composable
internal fun NotificationDetailScreen(
    notification: NotificationRecord,
    briberenBaseUrl: String,
    userToken: String,
    serviceName: String?,
    projectName: String,
    showCompany: Boolean,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // URL of the file attachment whose download is running, or null; only a single URL is held,
    // and the matching row swaps its icon for a spinner and ignores taps.
    var downloadingAttachment by remember(notification.id) { mutableStateOf<String?>(null) }
    // The image state is keyed on notification.id, so opening a different notification starts
    // again from empty maps and a zero retry counter.
    var imageFiles by remember(notification.id) { mutableStateOf<Map<String, File>>(emptyMap()) }
    var imageBitmaps by remember(notification.id) { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }
    var viewerImageUrl by remember(notification.id) { mutableStateOf<String?>(null) }
    // Keyed on viewerImageUrl, so opening another image starts from null and the viewer shows its
    // spinner until the new decode finishes.
    var viewerImage by remember(viewerImageUrl) { mutableStateOf<ImageBitmap?>(null) }
    var imageLoadErrors by remember(notification.id) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Retry counter; it is a key of the caching effect, so incrementing it restarts that effect.
    var imageLoadAttempt by remember(notification.id) { mutableStateOf(0) }
    var viewerImageFailed by remember(viewerImageUrl) { mutableStateOf(false) }
    val attachments = notification.attachments
    // Each attachment lands in exactly one of these two lists, since the same predicate splits
    // them.
    val imageAttachments = attachments.filter { it.isImageAttachment() }
    val fileAttachments = attachments.filterNot { it.isImageAttachment() }

    // Caches every image attachment and decodes a small preview; bumping imageLoadAttempt retries failed ones.
    LaunchedEffect(notification.id, notification.attachments, imageLoadAttempt, briberenBaseUrl, userToken) {
        // Images are fetched one after another in attachment order. Any URL already in imageFiles
        // is skipped, so a restart after a retry tap only fetches images that failed or never
        // finished.
        imageAttachments.forEach { attachment ->
            if (!imageFiles.containsKey(attachment.url)) {
                // Dropping the old error first makes the row fall back to the spinner while the
                // fetch runs again.
                imageLoadErrors = imageLoadErrors - attachment.url
                try {
                    val file = NotificationAttachmentFiles.cache(context, attachment, briberenBaseUrl, userToken)
                    // A null decode is turned into an exception, so it is recorded in the error
                    // map just like a failed download.
                    val bitmap = NotificationAttachmentFiles.decodeBitmap(file, 360)
                        ?: error("Не удалось подготовить предпросмотр изображения.")
                    // The file and the bitmap are stored only after both steps succeed, which
                    // keeps canOpen false for half-finished entries; each update builds a new map
                    // so Compose sees a changed state value.
                    imageFiles = imageFiles + (attachment.url to file)
                    imageBitmaps = imageBitmaps + (attachment.url to bitmap.asImageBitmap())
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // The message is shown nowhere in this file; only its presence switches the
                    // row into the retry state.
                    imageLoadErrors = imageLoadErrors + (attachment.url to (error.message ?: "Не удалось загрузить изображение"))
                }
            }
        }
    }

    // Full-size image for the viewer, decoded from the cached file.
    LaunchedEffect(viewerImageUrl, imageFiles) {
        // Nothing to do while the viewer is closed or the file for the selected URL is not cached
        // yet.
        val imageUrl = viewerImageUrl ?: return@LaunchedEffect
        val file = imageFiles[imageUrl] ?: return@LaunchedEffect
        // Clear an earlier failure so the spinner, not the error text, shows during this decode.
        viewerImageFailed = false
        viewerImage = try {
            NotificationAttachmentFiles.decodeBitmap(file, 2200)?.asImageBitmap()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        // The failure flag is set only after decoding ends, so while it runs both viewerImage and
        // the flag stay at their cleared values and the viewer shows its spinner.
        viewerImageFailed = viewerImage == null
    }

    // The whole page scrolls as one column, so long bodies and many attachments push the content
    // down rather than getting their own scroll areas.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        PageHeader("Уведомление", onBack)

        SurfaceCard {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(AppSurfaceMuted),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.NotificationsActive,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = AppBlue
                        )
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // A notification with no service name still gets a label line here.
                        Text(serviceName ?: "Сервис не указан", style = MaterialTheme.typography.labelLarge, color = AppTextMuted)
                        if (showCompany) {
                            Text(projectName, style = MaterialTheme.typography.bodySmall, color = AppTextMuted)
                        }
                        Text(notification.title, style = MaterialTheme.typography.titleLarge, color = AppText)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    DetailBadge(label(notification.status))
                }
                Text(
                    text = "Создано · ${formatAbsolute(notification.createdAt)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = AppTextMuted
                )
                DividerLine()
                Text(notification.body, style = MaterialTheme.typography.bodyLarge, color = AppText)
            }
        }

        // The attachment card is left out entirely when the notification has none.
        if (attachments.isNotEmpty()) {
            SurfaceCard {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    imageAttachments.forEachIndexed { index, attachment ->
                        val file = imageFiles[attachment.url]
                        val bitmap = imageBitmaps[attachment.url]
                        val loadError = imageLoadErrors[attachment.url]
                        // Opening needs both the cached file and the preview bitmap, and no
                        // pending error.
                        val canOpen = file != null && bitmap != null && loadError == null
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(AppSurfaceMuted)
                                .then(
                                    if (canOpen || loadError != null) {
                                        // Rows are tappable only when openable or failed, so taps
                                        // during loading do nothing. A tap on a failed row
                                        // increments the counter, which restarts the caching
                                        // effect.
                                        Modifier.clickable(onClick = {
                                            if (canOpen) viewerImageUrl = attachment.url else imageLoadAttempt += 1
                                        })
                                    } else {
                                        Modifier
                                    }
                                )
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(76.dp)
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(AppSurface),
                                contentAlignment = Alignment.Center
                            ) {
                                // The error check comes first, so a broken icon wins even if a
                                // bitmap from an earlier run were present.
                                when {
                                    loadError != null -> Icon(Icons.Outlined.BrokenImage, contentDescription = null, tint = AppTextMuted)
                                    bitmap != null -> Image(
                                        bitmap = bitmap,
                                        contentDescription = attachment.fileName,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                    else -> CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.2.dp, color = AppBlue)
                                }
                            }
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text("Вложение", style = MaterialTheme.typography.labelLarge, color = AppText)
                                // Position counts image attachments only; the third of five images
                                // reads "Фото 3 из 5".
                                Text(
                                    "Фото ${index + 1} из ${imageAttachments.size}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = AppTextMuted
                                )
                                Text(
                                    when {
                                        loadError != null -> "Нажмите, чтобы повторить загрузку"
                                        bitmap != null -> "Нажмите, чтобы открыть"
                                        else -> "Загружаем превью"
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = AppTextMuted
                                )
                            }
                        }
                    }

                    fileAttachments.forEach { attachment ->
                        val isDownloading = downloadingAttachment == attachment.url
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(AppSurfaceMuted)
                                .clickable(enabled = !isDownloading, onClick = {
                                    scope.launch {
                                        downloadingAttachment = attachment.url
                                        try {
                                            // Any failure other than cancellation is swallowed
                                            // here; the row just returns to its idle icon.
                                            runCatching {
                                                NotificationAttachmentFiles.downloadAndOpen(context, attachment, briberenBaseUrl, userToken)
                                            }.onFailure { error ->
                                                if (error is CancellationException) throw error
                                            }
                                        } finally {
                                            // Runs on success, failure and cancellation alike, so
                                            // the spinner never stays stuck on this row.
                                            downloadingAttachment = null
                                        }
                                    }
                                })
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(AppSurface),
                                contentAlignment = Alignment.Center
                            ) {
                                if (isDownloading) {
                                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.2.dp, color = AppBlue)
                                } else {
                                    Icon(
                                        imageVector = Icons.Default.Attachment,
                                        contentDescription = null,
                                        tint = AppTextMuted
                                    )
                                }
                            }
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // The secondary line comes from buildAttachmentMeta, which
                                // combines format, size and the tap hint.
                                Text(attachment.fileName ?: "Вложение", style = MaterialTheme.typography.labelLarge, color = AppText)
                                Text(
                                    buildAttachmentMeta(attachment),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = AppTextMuted
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // indexOfFirst yields -1 when viewerImageUrl is null or no image attachment has that URL, and
    // the dialog only appears for a non-negative index.
    val selectedImageIndex = imageAttachments.indexOfFirst { it.url == viewerImageUrl }
    if (selectedImageIndex >= 0) {
        // Closing by back press or outside tap clears viewerImageUrl, which also resets
        // viewerImage and the failure flag through their remember keys.
        Dialog(
            onDismissRequest = { viewerImageUrl = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color.Black
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // While viewerImage is null this draws nothing, and the overlay further down
                    // supplies the spinner or error text.
                    ZoomableNotificationImage(
                        image = viewerImage,
                        contentDescription = imageAttachments[selectedImageIndex].fileName,
                        modifier = Modifier.fillMaxSize()
                    )
                    // Placed after the image in the same Box, so the caption and close button draw
                    // on top of it and are not moved by zoom.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .statusBarsPadding()
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                "Фото ${selectedImageIndex + 1} из ${imageAttachments.size}",
                                style = MaterialTheme.typography.labelLarge,
                                color = Color.White
                            )
                            Text(
                                imageAttachments[selectedImageIndex].fileName ?: "Вложение",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color.White.copy(alpha = 0.72f),
                                maxLines = 1
                            )
                        }
                        IconButton(onClick = { viewerImageUrl = null }) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Закрыть",
                                tint = Color.White
                            )
                        }
                    }

                    when {
                        // A decoded image needs no overlay.
                        viewerImage != null -> Unit
                        viewerImageFailed -> Text(
                            "Не удалось открыть изображение",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(alpha = 0.72f),
                            modifier = Modifier.align(Alignment.Center).padding(24.dp)
                        )
                        else -> CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center).size(42.dp),
                            strokeWidth = 3.dp,
                            color = Color.White.copy(alpha = 0.86f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * The MIME type is checked first, case-insensitively; only when it does not start with "image/"
 * does the extension decide. "photo.JPG" with no MIME type gives "jpg" and counts as an image; a
 * name without a dot gives "", and a null fileName gives null, and neither is in the set.
 */
private fun NotificationAttachment.isImageAttachment(): Boolean {
    if (mimeType?.startsWith("image/", ignoreCase = true) == true) return true
    val extension = fileName?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)
    return extension in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")
}

/**
 * Integer division truncates toward zero: 1023 gives "1023 Б", 1536 gives "1 КБ", and 5,242,880
 * gives "5 МБ"; a negative value falls into the first branch.
 */
internal fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> "${bytes / 1024} КБ"
    else -> "${bytes / (1024 * 1024)} МБ"
}

/**
 * The format label goes by precedence: CSV per BriberenClientPolicy, then a known MIME type, then
 * a known extension, then the uppercased MIME subtype, then "Файл". For example, "application/zip"
 * gives "ZIP".
 */
private fun buildAttachmentMeta(attachment: NotificationAttachment): String {
    // With no file name, the last path segment of the URL without its query is checked, so
    // ".../files/report.csv?x=1" gives "report.csv"; any non-null result from csvMimeType becomes
    // "CSV".
    val format = BriberenClientPolicy.csvMimeType(
        attachment.fileName ?: attachment.url.substringBefore('?').substringAfterLast('/'),
        attachment.mimeType
    )
        ?.let { "CSV" }
        ?: attachment.mimeType?.substringBefore(';')?.lowercase(Locale.ROOT)?.let { mime ->
            when (mime) {
                "application/pdf" -> "PDF"
                "application/msword" -> "DOC"
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "DOCX"
                "text/plain" -> "TXT"
                else -> null
            }
        }
        ?: attachment.fileName?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)?.let { ext ->
            when (ext) {
                "pdf" -> "PDF"
                "docx" -> "DOCX"
                "doc" -> "DOC"
                "txt" -> "TXT"
                else -> null
            }
        }
        ?: attachment.mimeType?.substringAfter('/')?.uppercase(Locale.ROOT)
        ?: "Файл"

    // A null size is dropped, so the result has two or three parts; a 2,500,000-byte PDF reads
    // "PDF • 2 МБ • Нажмите, чтобы открыть".
    return listOfNotNull(
        format,
        attachment.size?.let(::formatFileSize),
        "Нажмите, чтобы открыть"
    ).joinToString(" • ")
}

/**
 * Full-screen image with pinch zoom and pan; a null image draws nothing.
 */
@Composable
internal fun ZoomableNotificationImage(
    image: ImageBitmap?,
    contentDescription: String?,
    modifier: Modifier = Modifier
) {
    // Zoom and pan are remembered per image, so a new bitmap always starts unzoomed and centred.
    var scale by remember(image) { mutableStateOf(1f) }
    var offset by remember(image) { mutableStateOf(Offset.Zero) }
    Box(
        modifier = modifier.pointerInput(image) {
            detectTransformGestures { _, pan, zoom, _ ->
                scale = (scale * zoom).coerceIn(1f, 5f)
                // Back at scale 1 the offset snaps to zero, so an unzoomed image cannot be dragged
                // off centre; when zoomed, the pan accumulates with no bound.
                offset = if (scale == 1f) Offset.Zero else offset + pan
            }
        },
        contentAlignment = Alignment.Center
    ) {
        if (image != null) {
            // ContentScale.Fit sizes the image to the screen first, and the graphics layer then
            // scales it about its centre and shifts it by the pan offset, without changing its
            // layout size.
            Image(
                bitmap = image,
                contentDescription = contentDescription,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale,
                        scaleY = scale,
                        translationX = offset.x,
                        translationY = offset.y
                    )
            )
        }
    }
}
