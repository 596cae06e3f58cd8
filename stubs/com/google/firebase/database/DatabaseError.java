/*
 * Replacement for the Firebase Realtime Database's DatabaseError (see README). The in-memory tree
 * never cancels a listener, so nothing makes one; listeners still name it.
 */
package com.google.firebase.database;

public class DatabaseError {
}
