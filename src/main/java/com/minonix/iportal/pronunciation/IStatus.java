/*
 * Distinct int codes; CustomeMessageStatusRecogListener posts NONE, READY, SPEAKING, RECOGNITION
 * and FINISHED.
 */
package com.minonix.iportal.pronunciation;

/** Recognition status codes carried as Message.what. */
public interface IStatus {
    int STATUS_NONE = 2;
    int STATUS_READY = 3;
    int STATUS_SPEAKING = 4;
    int STATUS_RECOGNITION = 5;
    int STATUS_FINISHED = 6;
    int STATUS_STOPPED = 10;
    int STATUS_WAITING_READY = 8001;
}
