/*
 * Read-only strings from the response. Any of the three is null if the response omits it.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * 上传所需：rid 资源ID，callback 上传成功回调，dir 存储目录
 */
public class UgcGetidData {
    private String rid;
    private String callback;
    private String dir;

    public String getRid() {
        return rid;
    }

    public String getCallback() {
        return callback;
    }

    public String getDir() {
        return dir;
    }
}
