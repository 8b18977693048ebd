package dk.welrodor.app.ui

import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.welrodor.app.data.Member
import dk.welrodor.app.data.UiState
import dk.welrodor.app.util.Dates
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Appens farvetemaer; id'erne er dem, indstillingerne tilbyder. */
@Composable
fun WelrodorTheme(theme: String, content: @Composable () -> Unit) {
    val scheme = when (theme) {
        "dark" -> darkColorScheme()
        "pink" -> lightColorScheme(primary = Color(0xFFBE185D), primaryContainer = Color(0xFFFCE7F3), secondary = Color(0xFFDB2777))
        "purple" -> lightColorScheme(primary = Color(0xFF6D28D9), primaryContainer = Color(0xFFEDE9FE), secondary = Color(0xFF7C3AED))
        "green" -> lightColorScheme(primary = Color(0xFF15803D), primaryContainer = Color(0xFFDCFCE7), secondary = Color(0xFF16A34A))
        "blue" -> lightColorScheme(primary = Color(0xFF1D4ED8), primaryContainer = Color(0xFFDBEAFE), secondary = Color(0xFF2563EB))
        "orange" -> lightColorScheme(primary = Color(0xFFC2410C), primaryContainer = Color(0xFFFFEDD5), secondary = Color(0xFFEA580C))
        "red" -> lightColorScheme(primary = Color(0xFFB91C1C), primaryContainer = Color(0xFFFEE2E2), secondary = Color(0xFFDC2626))
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WelrodorTopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tilbage") } },
        actions = actions,
    )
}

@Composable
fun TopBarAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label) }
}

@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    textStyle: TextStyle = LocalTextStyle.current,
    enabled: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value, onValueChange, modifier.fillMaxWidth(), enabled = enabled, textStyle = textStyle, label = label,
        placeholder = placeholder, trailingIcon = trailingIcon, keyboardOptions = keyboardOptions,
        singleLine = singleLine, maxLines = maxLines, minLines = minLines, visualTransformation = visualTransformation,
    )
}

/** Datofelt; et tryk åbner en datovælger, hvor datoen også kan ryddes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateField(label: String, date: LocalDate?, onDateChange: (LocalDate?) -> Unit, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { open = true }.padding(8.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(date?.let { Dates.format(it) + " " + it.year } ?: "Vælg dato", style = MaterialTheme.typography.bodyLarge)
    }
    if (open) {
        val picker = rememberDatePickerState(date?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    open = false
                    onDateChange(picker.selectedDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() })
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { open = false; onDateChange(null) }) { Text("Ryd") }
                TextButton(onClick = { open = false }) { Text("Annuller") }
            },
        ) { DatePicker(picker) }
    }
}

@Composable
fun ConfirmDeleteDialog(title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text("Slet", color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuller") } },
    )
}

@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

@Composable
fun Pill(text: String, container: Color, content: Color) {
    Text(
        text, Modifier.clip(RoundedCornerShape(50)).background(container).padding(horizontal = 8.dp, vertical = 2.dp),
        color = content, style = MaterialTheme.typography.labelSmall,
    )
}

/** Rund markør med medlemmets forbogstav i dets farve. */
@Composable
fun MemberAvatar(member: Member, size: Dp = 28.dp) {
    val bg = parseColor(member.color, MaterialTheme.colorScheme.secondary)
    Box(Modifier.size(size).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
        Text(member.name.take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.45f).sp, fontWeight = FontWeight.Bold)
    }
}

/** Tekst, der skrumper skriften (ned til [minTextSize]), indtil den kan være der. */
@Composable
fun AutoSizeText(text: String, maxLines: Int = 1, minTextSize: TextUnit = 8.sp, alignment: TextAlign? = null, modifier: Modifier = Modifier) {
    val base = LocalTextStyle.current.fontSize.takeIf { it != TextUnit.Unspecified } ?: 12.sp
    var size by remember(text) { mutableStateOf(base) }
    Text(
        text, modifier, fontSize = size, maxLines = maxLines, softWrap = maxLines > 1, textAlign = alignment,
        overflow = TextOverflow.Clip,
        onTextLayout = { if (it.hasVisualOverflow && size.value > minTextSize.value) size = (size.value - 1f).coerceAtLeast(minTextSize.value).sp },
    )
}

/** Ikon for en sides piktogram-nøgle, med et dokumentikon for ukendte nøgler. */
fun iconFor(icon: String?): ImageVector = pictogram(icon)?.icon ?: Icons.Outlined.Description

/** "#RRGGBB" (eller "#AARRGGBB") til en farve; null hvis teksten ikke er en farve. */
fun parseColor(hex: String): Color? =
    runCatching { Color(android.graphics.Color.parseColor(hex.trim())) }.getOrNull()

fun parseColor(hex: String?, fallback: Color): Color = hex?.let { parseColor(it) } ?: fallback

fun UiState.categoryColor(name: String?): Color? = categoryColor(this, name)

/** En absolut adresse bruges som den er; en sti fra serveren lægges efter [baseUrl]. */
fun resolveImageUrl(baseUrl: String, path: String?): String? = when {
    path.isNullOrBlank() -> null
    path.startsWith("http://") || path.startsWith("https://") -> path
    else -> baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}

/** Vælg et billede fra galleriet; giver bytes, filnavn og type videre. */
@Composable
fun rememberImagePicker(onPicked: (PickedImage) -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { readPicked(context, it) }?.let(onPicked)
    }
    return { launcher.launch("image/*") }
}

/** Tag et billede med kameraet og giv det videre som JPEG. */
@Composable
fun rememberCameraPicker(onPicked: (PickedImage) -> Unit): () -> Unit {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        bmp ?: return@rememberLauncherForActivityResult
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        onPicked(PickedImage(out.toByteArray(), "foto.jpg", "image/jpeg"))
    }
    return { launcher.launch(null) }
}

private fun readPicked(context: android.content.Context, uri: Uri): PickedImage? {
    val resolver = context.contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "billede.jpg"
    return PickedImage(bytes, name, resolver.getType(uri) ?: "image/jpeg")
}
