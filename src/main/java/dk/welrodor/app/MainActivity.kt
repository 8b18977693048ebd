/*
 * Hosts the Compose UI: it obtains the AppViewModel, collects its state in a lifecycle-aware way,
 * and wraps AppRoot in the theme taken from that state.
 */
package dk.welrodor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dk.welrodor.app.ui.AppRoot
import dk.welrodor.app.ui.WelrodorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // viewModel() keeps one instance across recompositions and configuration changes; the
            // factory runs only when none exists yet.
            val vm: AppViewModel = viewModel(factory = AppViewModel.factory(application))
            val state by vm.state.collectAsStateWithLifecycle()
            // Reading state.theme here recomposes the themed tree whenever the collected state
            // changes.
            WelrodorTheme(theme = state.theme) {
                AppRoot(vm)
            }
        }
    }
}
