/*
 * Public-field holder for one download entry: ids, file, title, status, URI, logo, order, byte
 * progress, duration and its DemandAudio.
 */
package com.tortemex.fhdt.model;

public class DownloadAudio {

    public long id;

    public long audioTableId;

    public String filename;

    public String title;

    public int status;

    public String uri;

    public String logo;

    public int order;

    public long currentByte;

    public long totalByte;

    public int duration;

    public DemandAudio demandAudio;

    public long _id;
}
