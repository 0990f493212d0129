/*
 * Holds two int values, crTime and resourceid, with getters and setters. Equality is decided by
 * resourceid alone, and an instance also counts as equal to a DemandAudio whose getId() matches.
 */
package com.tortemex.fhdt.model.httpModel;

import com.tortemex.fhdt.model.DemandAudio;

public class AddAudioResult {
    private int crTime;
    private int resourceid;
    
    @Override
    public boolean equals(Object o) {
        // Every branch below assigns eq, so this initial value never decides the result.
        boolean eq = true;
        if (this == o) {
            eq = true;
        } else if (o == null) {
            eq = false;
        } else if (o instanceof DemandAudio) {
            DemandAudio other = (DemandAudio) o;
            eq = (resourceid == other.getId());
        } else if (o instanceof AddAudioResult) {
            AddAudioResult other = (AddAudioResult) o;
            eq = (resourceid == other.resourceid);
        } else {
            eq = false;
        }

        return eq;
    }
    
    public int getCrTime() {
        return crTime;
    }
    public void setCrTime(int crTime) {
        this.crTime = crTime;
    }
    public int getResourceid() {
        return resourceid;
    }
    public void setResourceid(int resourceid) {
        this.resourceid = resourceid;
    }

}
