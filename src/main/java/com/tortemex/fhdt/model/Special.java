/*
 * Holds a title, a description, an image, a logo and a resource count, together with a list of
 * DemandAudio items and a list of Program items. The list getters return the stored list
 * references themselves, so changes made through them show up in this object. programList is also
 * public, so it can be replaced without going through its setter.
 */
package com.tortemex.fhdt.model;

import java.util.List;

public class Special {

    private String specialDesc;
    private String img640_640;
    private String specialTitle;
    /**
     * A String here, unlike the int resourceNum on Program; nothing in this class parses it.
     */
    private String resourceNum;
    private List<DemandAudio> resourceList;
    public List<Program> programList;
    private String androidLogo;

    public String getAndroidLogo() {
        return androidLogo;
    }

    public List<Program> getProgramList() {
        return programList;
    }

    public void setProgramList(List<Program> programList) {
        this.programList = programList;
    }

    public void setAndroidLogo(String androidLogo) {
        this.androidLogo = androidLogo;
    }

    public List<DemandAudio> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<DemandAudio> resourceList) {
        this.resourceList = resourceList;
    }

    public String getSpecialDesc() {
        return specialDesc;
    }

    public void setSpecialDesc(String specialDesc) {
        this.specialDesc = specialDesc;
    }

    public String getImg640_640() {
        return img640_640;
    }

    public void setImg640_640(String img640_640) {
        this.img640_640 = img640_640;
    }

    public String getSpecialTitle() {
        return specialTitle;
    }

    public void setSpecialTitle(String specialTitle) {
        this.specialTitle = specialTitle;
    }

    public String getResourceNum() {
        return resourceNum;
    }

    public void setResourceNum(String resourceNum) {
        this.resourceNum = resourceNum;
    }

}
