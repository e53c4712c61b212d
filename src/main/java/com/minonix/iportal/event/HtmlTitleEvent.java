/*
 * Event carrying one page title string in a public, mutable field.
 */
package com.minonix.iportal.event;

public class HtmlTitleEvent {
    public String htmlTitle;

    public HtmlTitleEvent(String htmlTitle) {
        this.htmlTitle = htmlTitle;
    }
}
