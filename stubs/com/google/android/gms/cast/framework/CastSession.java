/* Stand-in (stubs/): the Cast framework's CastSession, a session on the stand-in device: its RemoteMediaClient, and the custom message channel, which keeps what was sent per namespace. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastSession {

    private final String sessionId;

    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    private final Map<String, List<String>> sentMessages = new HashMap<>();

    CastSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    /** Sends a message on a custom namespace; the device keeps it. */
    public synchronized void sendMessage(String namespace, String message) {
        List<String> messages = sentMessages.get(namespace);
        if (messages == null) {
            messages = new ArrayList<>();
            sentMessages.put(namespace, messages);
        }
        messages.add(message);
    }

    /** What the device received on a namespace, oldest first. */
    public synchronized List<String> getSentMessages(String namespace) {
        List<String> messages = sentMessages.get(namespace);
        return messages == null ? new ArrayList<String>() : new ArrayList<>(messages);
    }
}
