// Stand-in for the ASP.NET SignalR Java client, which no registry serves: only the members
// SignalRService calls, talking to the hub of the back-end replacement in stubs/backend.
// A result that arrives later; done() actions run once it is set.
package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;

public class SignalRFuture<V> {
    private final List<Action<V>> actions = new ArrayList<>();
    private boolean isDone = false;
    private V result;

    public SignalRFuture<V> done(Action<V> action) {
        synchronized (this) {
            if (!isDone) {
                actions.add(action);
                return this;
            }
        }
        run(action);
        return this;
    }

    public void setResult(V value) {
        List<Action<V>> toRun;
        synchronized (this) {
            result = value;
            isDone = true;
            toRun = new ArrayList<>(actions);
            actions.clear();
        }
        for (Action<V> action : toRun) {
            run(action);
        }
    }

    private void run(Action<V> action) {
        try {
            action.run(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
