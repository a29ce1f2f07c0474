// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging: topic subscriptions
// succeed at once (no push server here); the topics subscribed to are kept so a test can read them.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final java.util.Set<String> topics = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    /** stand-in only: the topics subscribed to so far */
    public java.util.Set<String> subscribedTopics() {
        return topics;
    }

    public static synchronized FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
