package notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Notifications posted by the push SDK: their ids in posting order, and ids grouped by key.
 */
public final class NotificationRegistry {

    private static NotificationRegistry instance;

    public static final List<Integer> notificationIds = new ArrayList<>();
    public static final Map<String, List<Integer>> groups = new HashMap<>();

    public static synchronized NotificationRegistry getInstance() {
        if (instance == null) {
            instance = new NotificationRegistry();
        }
        return instance;
    }
}
