/*
 * Declares an empty public class with no fields or methods.
 */
package com.tortemex.fhdt.toolbox;

public class ReceiverHelper {

}
