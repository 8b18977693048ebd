package dk.welrodor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.ui.WelrodorTopBar

/** Sends a category and a message; the thank-you shows as a message after returning to settings. */
@Composable
fun FeedbackScreen(vm: AppViewModel, nav: NavHostController) {
    var category by rememberSaveable { mutableStateOf("Fejl") }
    var message by rememberSaveable { mutableStateOf("") }

    Scaffold(
        topBar = { WelrodorTopBar("Send feedback", { nav.popBackStack() }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Hvad handler det om?", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("Fejl", "Idé", "Andet").forEach { c ->
                    FilterChip(selected = category == c, onClick = { category = c }, label = { Text(c) })
                }
            }
            AppTextField(
                message,
                { message = it },
                Modifier.fillMaxWidth(),
                label = { Text("Besked") },
                minLines = 6,
            )
            Button(
                onClick = { vm.submitFeedback(category, message.trim()); nav.popBackStack() },
                enabled = message.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Send") }
        }
    }
}
