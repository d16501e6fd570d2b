// Stand-in for the ASP.NET SignalR Java client, which no registry serves: only the members
// SignalRService calls, talking to the hub of the back-end replacement in stubs/backend.
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler1<E1> {
    void run(E1 p1);
}
