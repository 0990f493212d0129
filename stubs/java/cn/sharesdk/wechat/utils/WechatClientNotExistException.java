// Stands in for ShareSDK's error for "WeChat client not installed".
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {
}
