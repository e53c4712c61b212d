/*
 * Marker event with no fields; its type is the only information.
 */
package com.minonix.iportal.event;

public class WebloadCompleteEvent {
}
