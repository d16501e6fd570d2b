/*
 * Simple holder pairing an array of Faq entries with a success flag.
 */
package se.velsalin.wemoapp;

public class FaqResult {
    public Faq[] faq;
    public boolean success;

    public FaqResult(){

    }
}
