// Stand-in for the Firebase SDK: plain stand-in, no signed-in account. currentUser stays null
// unless a test signs a user in with signInForTest.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    // null signs the user out again.
    fun signInForTest(uid: String?) {
        currentUser = uid?.let { FirebaseUser(it) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
