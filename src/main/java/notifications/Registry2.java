package notifications;

import java.util.ArrayList;

public final class Registry2 {
    public interface Condition2 {
        boolean check();
    }

    /**
     * One static list shared process-wide; ArrayList itself is unsynchronized.
     */
    public static final ArrayList<Condition2> listeners = new ArrayList<Condition2>();
}
