// Stand-in for the Firebase SDK: plain stand-in, no signed-in account; only what a test signs in.
package com.google.firebase.auth

class FirebaseUser(val uid: String)
