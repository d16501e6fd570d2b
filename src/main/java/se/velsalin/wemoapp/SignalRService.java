/*
 * A bound service that keeps a SignalR hub connection to the server at Wemo.url and signs the user
 * in on it. Binding starts the connection; once it is connected, signIn sends the user id and
 * device token to the hub, and it first fetches a Firebase messaging token when none is stored.
 * Status updates pushed by the hub are parsed into RobotStatus, stored in Wemo's robotStatusMap
 * and then passed to the listener on the main thread.
 */
package se.velsalin.wemoapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

public class SignalRService extends Service {

    private HubProxy hubProxy;
    private HubConnection hubConnection;

    /**
     * Returned from onBind; its getService gives bound callers in the same process direct access
     * to this instance.
     */
    private final IBinder binder = new LocalBinder();
    private IMainActivity listener = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        System.out.println("Bind SignalRService");
        // Every call to onBind starts a new connection, replacing hubConnection and hubProxy.
        startSignalR();
        return binder;
    }

    @Override
    public void onDestroy()
    {
        // Closes the hub connection before the service is torn down.
        hubConnection.stop();
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public SignalRService getService()
        {
            return SignalRService.this;
        }
    }

    public void startSignalR() {
        Logger logger = new Logger() {
            @Override
            public void log(String message, LogLevel level) {
                Log.d("Log Message : ", message);
            }
        };
        // Connect to the server
        Platform.loadPlatformComponent(new AndroidPlatformComponent());
        // Built after the Android platform component is loaded above, so the client uses that
        // component for its transport.
        hubConnection = new HubConnection(Wemo.url);

        // Create the hub proxy
        hubProxy = hubConnection.createHubProxy("SyncHub");
        // Subscribe to the event on the server

        hubProxy.on("statusUpdate", new SubscriptionHandler1<String>() {
            @Override
            public void run(String robotTagString) {
               // The payload is parsed in two steps: first the outer RobotInfo, then its Status
               // field, which is parsed again into RobotStatus.
               final RobotInfo robotInfo = new Gson().fromJson(robotTagString, RobotInfo.class);
               final RobotStatus newStatus = new Gson().fromJson(robotInfo.Status, RobotStatus.class);

               // Stored at once on the thread running this callback, ahead of the listener
               // notification below.
               Wemo.getInstance().robotStatusMap.put(robotInfo.Id, newStatus);

                // Posted to the main looper so the listener, an IMainActivity, runs on the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    public void run()
                    {
                        listener.onStatusChanged(robotInfo.Id, newStatus);
                    }
                });
            }
        }, String.class);

        // Register for connection events
        hubConnection.error(new ErrorCallback() {
            @Override
            public void onError(final Throwable error) {
                error.printStackTrace();
                // Connection errors are only logged and shown as a debug toast; nothing here
                // reconnects.
                Wemo.getInstance().ShowDebugToast(error.getMessage(), Toast.LENGTH_LONG);
            }
        });

        hubConnection.connected(new Runnable() {
            @Override
            public void run() {
                System.out.println("CONNECTED");

                Wemo.getInstance().ShowDebugToast("CONNECTED sign in next", Toast.LENGTH_LONG);

                // Sign-in waits for this callback, since hub methods can only be invoked on an
                // open connection.
                signIn();
            }
        });

        hubConnection.closed(new Runnable() {
            @Override
            public void run() {
                System.out.println("DISCONNECTED");
            }
        });
        // Start the connection
        SignalRFuture<Void> connectionFuture = hubConnection.start();

        // start returns at once; done only logs when the attempt finishes, while the sign-in is
        // driven by the connected callback.
        connectionFuture.done(new Action<Void>() {
            @Override
            public void run(Void aVoid) throws Exception {
                System.out.println("Done Connecting!");
            }
        });
    }

    /**
     * Sends SignInAndroid with the user id and device token. With a stored token this is one call.
     * With an empty one, the call below goes out immediately with the empty token, and a second
     * call follows if the Firebase fetch succeeds. The catch covers only this method's own body;
     * the completion listener runs later, outside it.
     */
    public void signIn()
    {
        try
        {
            Wemo.getInstance().ShowDebugToast("Signing in", Toast.LENGTH_LONG);

            // A one-element array, so that the anonymous completion listener can write the fetched
            // token into it; a plain local would have to be effectively final.
            final String [] deviceToken = {Wemo.getInstance().getDeviceToken()};

            Wemo.getInstance().ShowDebugToast("User token: " + deviceToken[0], Toast.LENGTH_LONG);

            if(deviceToken[0].isEmpty())
            {
                Wemo.getInstance().ShowDebugToast("No token - getting new", Toast.LENGTH_LONG);

                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task)
                    {
                        // After a failed fetch nothing is stored and no second call is made, so
                        // the call made with the empty token stands.
                        if(!task.isSuccessful())
                        {
                            Log.w("Fetching FCM registration token failed ", task.getException());
                            Wemo.getInstance().ShowDebugToast(task.getException().getMessage(), Toast.LENGTH_LONG);
                            return;
                        }

                        deviceToken[0] = task.getResult();

                        Wemo.getInstance().ShowDebugToast("new token" + deviceToken[0], Toast.LENGTH_LONG);

                        // Stores the fetched token so later sign-ins find it, and signs in again
                        // with it, since the sign-in below has already gone out without it.
                        Wemo.getInstance().setDeviceToken(deviceToken[0]);
                        hubProxy.invoke("SignInAndroid", Wemo.getInstance().getUserId(), deviceToken[0]);
                    }
                });
            }

            String userId = Wemo.getInstance().getUserId();

            // Runs whether or not a fetch was started above, so with an empty stored token this
            // call carries the empty string.
            hubProxy.invoke("SignInAndroid", userId, deviceToken[0]);
        }
        catch (Exception e)
        {
            Wemo.getInstance().ShowDebugToast("SignIn Exception: " + e.getMessage(), Toast.LENGTH_LONG);

            Log.d("SignIn Exception: ", e.getMessage());
        }
    }

    /**
     * Posted runnables read this field when they run, so a new listener also receives updates
     * already queued.
     */
    public void setListener(IMainActivity listener)
    {
        this.listener = listener;
    }
}
