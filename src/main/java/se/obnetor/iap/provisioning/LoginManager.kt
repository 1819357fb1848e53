package se.obnetor.iap.provisioning

import android.content.SharedPreferences

// Reads the "login" preferences; a stored non-empty "userId" means a user is logged in.
class LoginManager(private val prefs: SharedPreferences) {
    fun isUserLoggedIn(): Boolean = !prefs.getString("userId", null).isNullOrEmpty()
}
