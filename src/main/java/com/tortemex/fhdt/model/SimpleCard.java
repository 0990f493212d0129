/*
 * Write-only request item. id has a setter but no getter, so only serialization reads it.
 */
package com.tortemex.fhdt.model;

/**
 * getCardById 请求中的一项 {"id":"卡片ID"}
 */
public class SimpleCard {
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
