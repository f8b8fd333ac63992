// Stand-in for Firebase Messaging's FirebaseMessaging (no registry serves firebase-messaging):
// subscribeToTopic checks the topic name and records it; tests read the set with
// getSubscribedTopics() and empty it with clearSubscribedTopics(). Tasks are the real
// play-services-tasks ones.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final Set<String> subscribedTopics = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        // The topic is only recorded locally and succeeds at once; the real call registers with
        // FCM asynchronously.
        subscribedTopics.add(topic);
        return Tasks.forResult(null);
    }

    public static Set<String> getSubscribedTopics() {
        synchronized (subscribedTopics) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(subscribedTopics));
        }
    }

    public static void clearSubscribedTopics() {
        subscribedTopics.clear();
    }
}
