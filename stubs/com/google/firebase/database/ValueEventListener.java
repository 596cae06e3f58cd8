/*
 * Replacement for the Firebase Realtime Database's ValueEventListener (see README).
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
