/*
 * Renders a notification's attachments as a horizontally scrolling row of square image thumbnails
 * plus one tappable card per other file. All state is hoisted into MutableState holders passed in
 * by the caller and keyed by attachment url. This composable only writes the retry counter, the
 * selected image url and the in-flight download url. A card tap stores its url in
 * downloadingAttachment and launches downloadAttachment in the given scope, whose onDone clears it
 * again, so while one download runs every card is disabled.
 */
package com.briberen.app

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.briberen.app.data.NotificationAttachment
import com.briberen.app.ui.theme.AppSurfaceMuted
import com.briberen.app.ui.theme.AppText
import com.briberen.app.ui.theme.AppTextMuted
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The title is drawn even when both lists are empty. Image loading is not done here, because
 * thumbnails only reflect whatever the caller has put into imagePreviews, cachedImages and
 * imageErrors.
 */
@Composable
internal fun ColumnScope.NotificationAttachmentsContent(
    imageAttachments: List<NotificationAttachment>,
    otherAttachments: List<NotificationAttachment>,
    imageErrorsState: MutableState<Map<String, String>>,
    previewAttemptState: MutableState<Int>,
    selectedImageUrlState: MutableState<String?>,
    cachedImagesState: MutableState<Map<String, File>>,
    imagePreviewsState: MutableState<Map<String, ImageBitmap>>,
    downloadingAttachmentState: MutableState<String?>,
    coroutineScope: CoroutineScope,
    context: Context,
    briberenBaseUrl: String,
    userToken: String,
) {
    // Reading through these delegates subscribes this composition to the holders, so a caller
    // updating any map redraws the affected thumbnails. Only the three vars are assigned below.
    val imageErrors by imageErrorsState
    var previewAttempt by previewAttemptState
    var selectedImageUrl by selectedImageUrlState
    val cachedImages by cachedImagesState
    val imagePreviews by imagePreviewsState
    var downloadingAttachment by downloadingAttachmentState

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(text = "Вложения", color = AppText, style = MaterialTheme.typography.titleMedium)
        // The row is skipped for an empty list so no empty scroll strip takes space.
        // otherAttachments needs no guard, since forEach on an empty list draws nothing.
        if (imageAttachments.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
            ) {
                // All three maps are looked up by attachment.url, so two attachments with the same
                // url share one preview, error and cache entry.
                imageAttachments.forEach { attachment ->
                    val cached = cachedImages.containsKey(attachment.url)
                    // This snapshot only decides enabled. The click lambda re-checks imageErrors
                    // when it runs.
                    val error = imageErrors.containsKey(attachment.url)
                    // A failed image is retried on click, a loaded one is opened.
                    val openImageAttachment = {
                        if (imageErrors.containsKey(attachment.url)) {
                            // Nothing is loaded here. The shared counter's value changes, and the
                            // failed entry stays in imageErrors until the caller removes it.
                            previewAttempt += 1
                        } else {
                            selectedImageUrl = attachment.url
                        }
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        modifier = Modifier.width(92.dp),
                    ) {
                        // While the url is in neither cachedImages nor imageErrors the tile is
                        // disabled and shows the spinner. The picture, by contrast, follows
                        // imagePreviews, so a url already in cachedImages but not yet in
                        // imagePreviews shows the spinner yet opens on tap.
                        Surface(
                            onClick = openImageAttachment,
                            enabled = cached || error,
                            shape = RoundedCornerShape(10.dp),
                            color = AppSurfaceMuted,
                            tonalElevation = 0.dp,
                            modifier = Modifier.size(92.dp),
                        ) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                val bitmap = imagePreviews[attachment.url]
                                // The order of branches matters: a url with both a bitmap and an
                                // error shows the bitmap. A tap on it still retries, because
                                // openImageAttachment tests imageErrors first.
                                when {
                                    bitmap != null -> Image(
                                        bitmap = bitmap,
                                        contentDescription = attachment.fileName ?: "Вложение",
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                    imageErrors.containsKey(attachment.url) -> Text(
                                        text = "повторить",
                                        color = AppTextMuted,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    else -> CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = AppText,
                                        strokeWidth = 2.dp,
                                    )
                                }
                            }
                        }
                        // The caption falls back to "Изображение", while the image's
                        // contentDescription falls back to "Вложение".
                        Text(
                            text = attachment.fileName ?: "Изображение",
                            color = AppTextMuted,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // Each non-image attachment gets a full-width card whose only action is download-and-open.
        otherAttachments.forEach { attachment ->
            val isDownloading = downloadingAttachment == attachment.url
            // The handler repeats the null check that enabled already expresses. A click arriving
            // before recomposition disables the cards therefore still cannot start a second
            // download or overwrite the url being tracked.
            Surface(
                onClick = {
                    if (downloadingAttachment != null) return@Surface
                    downloadingAttachment = attachment.url
                    coroutineScope.launch {
                        // Runs in the caller's scope, not one tied to this composable. If that
                        // scope is cancelled, downloadAttachment still calls onDone, so
                        // downloadingAttachment returns to null.
                        downloadAttachment(
                            context = context,
                            attachment = attachment,
                            userToken = userToken,
                            apiBaseUrl = briberenBaseUrl,
                            onDone = { downloadingAttachment = null },
                        )
                    }
                },
                enabled = downloadingAttachment == null,
                shape = RoundedCornerShape(12.dp),
                color = AppSurfaceMuted,
                tonalElevation = 0.dp,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.padding(NotificationDetailCardPadding),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(NotificationDetailItemSpacing),
                    ) {
                        // weight(1f) gives the text column all width left after the spacer and
                        // icon. Long names and type lines ellipsize instead of pushing the arrow
                        // off the card.
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                            Text(
                                text = attachment.fileName ?: "Вложение",
                                color = AppText,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // mimeType is never null after the fallback, so listOfNotNull only
                            // drops a missing size. For example, this gives
                            // "application/octet-stream" alone, or that type followed by " · " and
                            // the formatted size.
                            Text(
                                text = listOfNotNull(attachment.mimeType ?: "application/octet-stream", attachment.size?.let { formatFileSize(it) })
                                    .joinToString(" · "),
                                color = AppTextMuted,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Spacer(modifier = Modifier.width(NotificationDetailCompactSpacing))
                        // Only the card whose url matches downloadingAttachment shows a spinner.
                        // The others keep the arrow but stay disabled until onDone clears the url.
                        if (isDownloading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = AppText,
                                strokeWidth = 1.8.dp,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowRight,
                                contentDescription = "Скачать",
                                tint = AppText,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Spacing values for these detail cards, declared internal so other code in the module can match
 * them.
 */
internal val NotificationDetailCardPadding = 12.dp
internal val NotificationDetailItemSpacing = 12.dp
internal val NotificationDetailCompactSpacing = 8.dp

/**
 * Downloads the attachment and opens it in a viewer app. Failures other than cancellation are
 * swallowed; onDone runs in every case.
 */
internal suspend fun downloadAttachment(
    context: Context,
    attachment: NotificationAttachment,
    userToken: String,
    apiBaseUrl: String,
    onDone: () -> Unit,
) {
    // Whatever downloadAndOpen throws is handled here, so the launching coroutine in the card's
    // click handler only ever sees cancellation propagate.
    try {
        NotificationAttachmentFiles.downloadAndOpen(context, attachment, apiBaseUrl, userToken)
    } catch (error: CancellationException) {
        // CancellationException is itself an Exception, so this clause must precede the general
        // one. Otherwise cancellation would be swallowed and the coroutine would carry on as if it
        // had finished normally.
        throw error
    } catch (error: Exception) {
        // The error is dropped with no message or state change. The only visible effect is the
        // spinner giving way to the arrow again.
        Unit
    } finally {
        // This runs after success, failure or rethrown cancellation alike. In the card above it
        // resets downloadingAttachment to null, which re-enables every card.
        onDone()
    }
}
