/*
 * Keeps a waiting list and a running list in one shared instance, guarded by its monitor, and
 * starts queued runnables on new threads in arrival order. A runnable must report back through
 * didComplete when it ends. Otherwise its slot is never freed, and once five slots are stuck
 * nothing else starts.
 */
package obronor.com.server;

import java.util.ArrayList;

// Runs queued HttpConnection runnables in order on worker threads, at most MAX_CONNECTIONS at once.
public class ConnectionManager {
    public static final int MAX_CONNECTIONS = 5;
    private static ConnectionManager instance;
    private ArrayList<Runnable> active = new ArrayList<Runnable>();
    private ArrayList<Runnable> queue = new ArrayList<Runnable>();

    public static synchronized ConnectionManager getInstance() {
        if (instance == null)
            instance = new ConnectionManager();
        return instance;
    }

    public synchronized void push(Runnable runnable) {
        queue.add(runnable);
        // When all slots are busy the runnable only waits; a later didComplete starts it.
        if (active.size() < MAX_CONNECTIONS)
            startNext();
    }

    public synchronized void didComplete(Runnable runnable) {
        active.remove(runnable);
        startNext();
    }

    private void startNext() {
        if (!queue.isEmpty()) {
            Runnable next = queue.remove(0);
            active.add(next);
            new Thread(next).start();
        }
    }
}
