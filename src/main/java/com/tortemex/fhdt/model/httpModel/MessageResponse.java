/*
 * Public fields. count is text, so using it as a number needs a parse that fails on null or
 * non-digit input.
 */
package com.tortemex.fhdt.model.httpModel;

import com.tortemex.fhdt.model.MyMessage;

import java.util.List;

/**
 * getMsgList 返回的 data：count 消息总数（十进制字符串），list 当前页消息
 */
public class MessageResponse {
    public String count;
    public List<MyMessage> list;
}
