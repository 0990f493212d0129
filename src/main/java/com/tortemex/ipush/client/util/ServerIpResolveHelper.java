/*
 * Picks one server address at random, either from the DNS answers for a host name or from a given
 * list, so repeated connections spread across servers. Both methods share one Random and neither
 * throws: a failure falls back to the host name or to null.
 */
package com.tortemex.ipush.client.util;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 解析 Push 服务器地址：一个主机名可能对应多个 IP，随机选一个以分散连接。
 */
public class ServerIpResolveHelper {
    private static final String TAG = "ServerIpResolveHelper";
    private static final Random random = new Random();

    /** 解析主机名并随机返回其中一个地址；解析失败时返回主机名本身，由连接时再解析 */
    public static String getRandomIp(Context context, String host) {
        try {
            // A blocking DNS lookup, so callers should keep this off the main thread.
            InetAddress[] addrs = InetAddress.getAllByName(host);
            if (addrs != null && addrs.length > 0) {
                return addrs[random.nextInt(addrs.length)].getHostAddress();
            }
        } catch (Exception e) {
            Log.w(TAG, "resolve " + host + " failed." + e.getMessage());
        }
        return host;
    }

    /** 从列表中随机取一个非空地址，没有时返回 null */
    public static String getRandomIp(String[] ips) {
        List<String> list = new ArrayList<String>();
        if (ips != null) {
            for (String ip : ips) {
                // Null and whitespace-only entries are dropped and the rest trimmed, so {" a ",
                // "", null} can only yield "a".
                if (ip != null && ip.trim().length() > 0) {
                    list.add(ip.trim());
                }
            }
        }
        return list.isEmpty() ? null : list.get(random.nextInt(list.size()));
    }
}
