/*
 * Carries no data, so receiving an instance is the whole signal.
 */
package com.tortemex.fhdt.event;

/**
 *                音频/视频列表改变
 */

public class PlayListChangeEvent {

    public PlayListChangeEvent() {

    }

}
