/*
 * Fieldless event, so its arrival alone is the signal to act.
 */
package com.tortemex.fhdt.event;

/**
 *   显示转去应用市场对话框
 */

public class ShowMarketDialogEvent {

    public ShowMarketDialogEvent() {

    }

}
