/*
 * Holds one shared, mutable static list of boolean checks, with no locking.
 */
package notifications;

import java.util.ArrayList;

public final class ConditionRegistry {
    public interface Condition {
        boolean check();
    }

    public static final ArrayList<Condition> conditions = new ArrayList<Condition>();
}
