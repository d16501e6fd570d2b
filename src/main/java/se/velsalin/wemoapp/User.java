/*
 * Keeps the user's profile and preferences in memory and persists them in SharedPreferences. init
 * must run first: it keeps the preferences object and loads every field, and save writes the same
 * ten keys back.
 */
package se.velsalin.wemoapp;

import android.content.SharedPreferences;

public class User
{
    public String userId;
    public String customerId;
    public String customerName;
    public String email;
    public String password;
    public String userName;
    public String userImageUrl;
    public String deviceToken;
    public boolean isPushMessagesActive;
    public boolean hasAcceptedAppTerms;
    /**
     * Set only by init; while it is null, save writes nothing.
     */
    private SharedPreferences settings = null;

    public void init(SharedPreferences settings)
    {
        this.settings = settings;

        password = settings.getString("password", null);
        email = settings.getString("email", null);
        userName = settings.getString("userName", null);
        // userId, deviceToken and userImageUrl default to an empty string when the key is missing;
        // the other strings default to null.
        userId = settings.getString("userId", "");
        deviceToken = settings.getString("deviceToken", "");
        customerName = settings.getString("customerName", null);
        customerId = settings.getString("customerId", null);
        userImageUrl = settings.getString("userImageUrl", "");
        isPushMessagesActive = settings.getBoolean("isPushMessagesActive", false);
        hasAcceptedAppTerms = settings.getBoolean("hasAcceptedAppTerms", false);
    }

    public void save()
    {
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("password", password);
            editor.putString("email", email);
            editor.putString("userName", userName);
            editor.putString("userId", userId);
            editor.putString("deviceToken", deviceToken);
            editor.putString("customerName", customerName);
            editor.putString("customerId", customerId);
            editor.putString("userImageUrl", userImageUrl);
            editor.putBoolean("isPushMessagesActive", isPushMessagesActive);
            editor.putBoolean("hasAcceptedAppTerms", hasAcceptedAppTerms);
            // commit writes synchronously, so the values are stored before save returns.
            editor.commit();
        }
    }
}
