/*
 * One FAQ entry: id, title, short description, answer text.
 */
package se.velsalin.wemoapp;

public class Faq {
    public String id;
    public String title;
    public String description;
    public String answer;
}
