// Stand-in for the Firebase SDK: plain stand-in, no signed-in account. Only the entry point
// that the auth extension hangs off.
package com.google.firebase.ktx

object Firebase
