/*
 * Bridges the UI to one Repo built on a SessionStore, which the view model also reads directly for
 * baseUrl and lastUsername. The state property is Repo's StateFlow exposed unchanged, and each
 * action method passes its arguments to Repo and returns whatever Repo returns. markEpisodeWatched
 * saves a "shows" record whose episode is one past the current value, with null counted as 0, so
 * an unset episode becomes 1. The companion factory lets Compose build the class from the
 * Application.
 */
package dk.welrodor.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dk.welrodor.app.data.Repo
import dk.welrodor.app.data.SessionStore
import dk.welrodor.app.data.Show
import dk.welrodor.app.data.UiState
import dk.welrodor.app.data.rec
import kotlinx.coroutines.flow.StateFlow

/** Holds the single [Repo]; exposes its state and thin action wrappers for the UI. */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Created before repo because Repo is constructed with it, and this same store instance backs
     * the two getters below.
     */
    private val store = SessionStore(app)
    val repo = Repo(store, app)
    val state: StateFlow<UiState> = repo.state

    /**
     * These custom getters read the store on every access instead of keeping a value from
     * construction time.
     */
    val baseUrl: String get() = store.baseUrl
    val lastUsername: String get() = store.lastUsername

    fun login(username: String, password: String, remember: Boolean) = repo.login(username, password, remember)
    fun register(
        familyName: String, email: String, username: String, password: String, password2: String,
        onResult: ((Boolean, String?) -> Unit)? = null,
    ) = repo.register(familyName, email, username, password, password2, onResult)
    fun logout() = repo.logout()
    fun refresh() = repo.refresh()
    fun saveBaseUrl(url: String) = repo.setBaseUrl(url)
    /**
     * The third argument is always an empty string, so callers cannot supply it.
     */
    fun submitFeedback(category: String, message: String) = repo.submitFeedback(category, message, "")
    fun toast(msg: String) = repo.notify(msg)
    /** Et afsnit frem; alt, der er sendt til og med [date], tæller som set. */
    fun markEpisodeWatched(show: Show, date: String) =
        repo.save("shows", rec("id" to show.id, "episode" to (show.episode ?: 0) + 1, "lastAcked" to date))

    companion object {
        // The factory only says how to construct the view model; whether a new instance is made is
        // left to the ViewModelProvider.
        fun factory(app: Application): ViewModelProvider.Factory = viewModelFactory {
            initializer { AppViewModel(app) }
        }
    }
}
