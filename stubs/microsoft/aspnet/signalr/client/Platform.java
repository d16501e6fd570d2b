// Stand-in for the ASP.NET SignalR Java client, which no registry serves: only the members
// SignalRService calls, talking to the hub of the back-end replacement in stubs/backend.
// The connection uses HttpURLConnection itself, so the platform component is only kept.
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {
    private static AndroidPlatformComponent component;

    public static void loadPlatformComponent(AndroidPlatformComponent platformComponent) {
        component = platformComponent;
    }
}
