// Stand-in for the ASP.NET SignalR Java client, which no registry serves: only the members
// SignalRService calls, talking to the hub of the back-end replacement in stubs/backend.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {
    private final HubConnection connection;
    private final String hubName;
    private final Map<String, Subscription<?>> subscriptions = new ConcurrentHashMap<>();

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    public <E1> void on(String eventName, SubscriptionHandler1<E1> handler, Class<E1> parameter1) {
        subscriptions.put(eventName.toLowerCase(), new Subscription<>(handler, parameter1));
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        return connection.send(hubName, method, args);
    }

    /** Hands one message the hub pushed to the handler registered for its event. */
    void dispatch(String eventName, JsonArray args) {
        Subscription<?> subscription = subscriptions.get(eventName.toLowerCase());
        if (subscription != null) {
            subscription.run(args);
        }
    }

    private static class Subscription<E1> {
        final SubscriptionHandler1<E1> handler;
        final Class<E1> type;

        Subscription(SubscriptionHandler1<E1> handler, Class<E1> type) {
            this.handler = handler;
            this.type = type;
        }

        void run(JsonArray args) {
            handler.run(new Gson().fromJson(args.get(0), type));
        }
    }
}
