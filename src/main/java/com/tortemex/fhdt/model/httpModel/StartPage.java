/*
 * Holds a single read-only image field, which is null if the response omits it.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * 启动页封面，img1134_750 为空表示没有封面
 */
public class StartPage {
    private String img1134_750;

    public String getImg1134_750() {
        return img1134_750;
    }
}
