/*
 * Draws one user row: the username with a "dig" badge when isMe is set, a line of details, and
 * action buttons on the right. Each button does nothing but write this user into one of four
 * MutableState targets (permission, edit, reset, delete). The caller that owns those states
 * decides what to open when one becomes non-null. The shared UiState is only read here, to find
 * the member whose userId matches the user's id.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dk.welrodor.app.data.UiState
import dk.welrodor.app.data.UserRow
import dk.welrodor.app.util.capitalizeFirst

@Composable
@Suppress("FunctionName")
internal fun ColumnScope.UsersPaneRowContent(
    user: UserRow,
    isMe: Boolean,
    state: UiState,
    permissionTarget: MutableState<UserRow?>,
    editTarget: MutableState<UserRow?>,
    resetTarget: MutableState<UserRow?>,
    deleteTarget: MutableState<UserRow?>,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width the buttons leave over, so the buttons keep
        // their natural size at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    user.username.capitalizeFirst(),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                if (isMe) {
                    Spacer(Modifier.width(6.dp))
                    // RoundedCornerShape(50) rounds the corners by 50 percent, which gives a pill
                    // shape. Clip comes before background so the fill follows the rounded shape.
                    // Padding comes after background so the colored area surrounds the text.
                    Text(
                        "dig",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(MaterialTheme.colorScheme.primaryContainer)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Member name, non-blank e-mail and role, joined by a middle dot
            val details = listOfNotNull(
                state.members.firstOrNull { it.userId == user.id }?.name,
                user.email?.takeIf { it.isNotBlank() },
                when {
                    // isSuper is checked before isAdmin, so a user with both set to 1 shows
                    // "Super-admin". Any value other than 1 counts as not set.
                    user.isSuper == 1 -> "Super-admin"
                    user.isAdmin == 1 -> "Overhoved"
                    else -> "Medlem"
                },
            ).joinToString(" \u00b7 ")
            // With no matching member and a blank or null e-mail, listOfNotNull leaves only the
            // role, e.g. "Medlem", with no separator.
            Text(
                details,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only isAdmin is tested, so a user with isSuper 1 and isAdmin 0 still gets the
        // permissions button.
        if (user.isAdmin != 1) {
            TextButton(onClick = { permissionTarget.value = user }) {
                Text("Rettigheder")
            }
        }
        // Edit and password reset are shown on every row, including the user's own.
        IconButton(onClick = { editTarget.value = user }) {
            Icon(Icons.Default.Edit, contentDescription = "Rediger")
        }
        TextButton(onClick = { resetTarget.value = user }) {
            Text("Nulstil kode")
        }
        // The delete button is left out on the user's own row, so deleteTarget can never be set to
        // the current user from here.
        if (!isMe) {
            IconButton(onClick = { deleteTarget.value = user }) {
                Icon(Icons.Default.Delete, contentDescription = "Slet")
            }
        }
    }
}
