/*
 * Event carrying one string, initView, in a public, mutable field.
 */
package com.minonix.iportal.event;

public class InitHtmlViewEvent {
    public String initView;

    public InitHtmlViewEvent(String initView) {
        this.initView = initView;
    }
}
