/*
 * Stand-in for Firebase Auth's AuthResult (sign-in service stand-in, see README): the result of a
 * successful sign-in or sign-up. The app reads nothing from it.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
