/*
 * Result object bundling a success flag, message, image URL, settings and schemes.
 */
package se.velsalin.wemoapp;

public class UserSettingResult
{
    public boolean success;
    public String message;
    public String userImageUrl;
    public UserSetting[] settings;
    public UserScheme[] schemes;
}
