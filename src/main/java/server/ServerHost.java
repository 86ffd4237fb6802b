package server;

import push.task.PushException;

/**
 * Host (and port) of the push server. It is a setting: the system property "lsy.push.host", for
 * example "push.example.com" or a test server's "127.0.0.1:port".
 */
public final class ServerHost {

    public static final String HOST_PROPERTY = "lsy.push.host";

    /**
     * Throws PushException when no host is set, so no request is built.
     */
    public static String getHost() throws PushException {
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null || host.isEmpty()) {
            throw new PushException("push server host is not set (" + HOST_PROPERTY + ")");
        }
        return host;
    }
}
