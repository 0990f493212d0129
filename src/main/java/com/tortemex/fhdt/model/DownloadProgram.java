/*
 * Public mutable fields with no logic. createTime is an int count of seconds, so it cannot hold
 * values past Integer.MAX_VALUE.
 */
package com.tortemex.fhdt.model;

/**
 * 按节目汇总的下载记录（由 downloads 表按 program_id 分组得到）
 */
public class DownloadProgram {
    public long id;
    public String name;
    public String logo;
    public int num;// 音频数
    public int createTime;// 秒
    public int cons;// 0 显示更新标记，查看后置 1
}
