/*
 * Plain data holder with a scheme id, a name and an active flag.
 */
package se.velsalin.wemoapp;

public class UserScheme
{
    public String pushSchemeId;
    public String name;
    public boolean active;
}
