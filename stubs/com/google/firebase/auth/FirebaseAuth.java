/*
 * Stand-in for Firebase Auth (sign-in service stand-in, see README). Accounts live in memory for
 * the life of the process: signing in fails for an unknown account or a wrong password, and
 * creating an account that exists fails. Answers are the real Task of play-services-tasks.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Map<String, String> accounts = new HashMap<>();

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!accounts.containsKey(email)) {
            // Failures here are plain Exceptions, not the FirebaseAuth exception types that the
            // real service gives.
            return Tasks.forException(new Exception("There is no account for " + email));
        }
        if (!accounts.get(email).equals(password)) {
            return Tasks.forException(new Exception("The password is invalid"));
        }
        return Tasks.forResult(new AuthResult() {
        });
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use"));
        }
        // Any password is stored, whereas the real service rejects short ones.
        accounts.put(email, password);
        return Tasks.forResult(new AuthResult() {
        });
    }
}
