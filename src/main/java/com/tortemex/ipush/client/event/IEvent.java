/*
 * Each event exposes a type code from the constants below and the object that raised it.
 */
package com.tortemex.ipush.client.event;

/**
 * DataClient 发给监听器的事件。
 */
public interface IEvent {
    /** 读到一个数据包 */
    int DATA_READ = 0;
    /** 连接成功 */
    int CONNECT = 1;
    /** 连接断开或全部端口连接失败 */
    int BROKEN_PIPE = 2;

    int getEventType();

    Object getSource();
}
