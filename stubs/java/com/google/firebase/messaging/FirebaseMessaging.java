// Stand-in for Firebase Cloud Messaging (needs Play services and Google's servers; not served): topic subscriptions
// are kept in memory (getSubscribedTopics) instead of being sent to the server.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> TOPICS = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (TOPICS) {
            TOPICS.add(topic);
        }
        return Task.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        synchronized (TOPICS) {
            TOPICS.remove(topic);
        }
        return Task.forResult(null);
    }

    /** Test hook: the topics subscribed now, in subscription order. */
    public static Set<String> getSubscribedTopics() {
        synchronized (TOPICS) {
            return new LinkedHashSet<>(TOPICS);
        }
    }

    /** Test hook: drops every subscription. */
    public static void reset() {
        synchronized (TOPICS) {
            TOPICS.clear();
        }
    }
}
