/*
 * Shared outcome fields that the upload event subclasses set in their constructors.
 */
package com.tortemex.fhdt.event;

public class UploadBaseEvent {
    public boolean success;
    public String rtype;
    public String errorMsg;
}
