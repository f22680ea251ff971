/*
 * Observable refresh state: when the last refresh happened and, during a refresh, how many items
 * are done out of the total.
 */
package com.syterex.assistant.model;

import androidx.databinding.BaseObservable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class Refresh extends BaseObservable implements Serializable {

    /**
     * The only field that Java serialization keeps; it starts at the construction time.
     */
    private Date lastRefreshed;
    /**
     * Transient, so after deserialization isActive is false and both counts are 0.
     */
    private transient boolean isActive;
    private transient int totalCount;
    private transient int refreshedCount;

    public Refresh() {
        lastRefreshed = Calendar.getInstance().getTime();
    }

    public boolean getIsActive() {
        return isActive;
    }
    public Date getLastRefreshed() {
        return lastRefreshed;
    }
    public int getRefreshedCount() {
        return refreshedCount;
    }
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * The setters assign only on change but send no binding notification, so they do not update
     * bound views by themselves.
     */
    public void setIsActive(boolean value) {
        if(isActive != value) {
            isActive = value;
        }
    }
    /**
     * Compares Date references, so an equal but distinct Date is still assigned.
     */
    public void setLastRefreshed(Date value) {
        if(lastRefreshed != value) {
            lastRefreshed = value;
        }
    }
    public void setRefreshedCount(int value) {
        if(refreshedCount != value) {
            refreshedCount = value;
        }
    }
    public void setTotalCount(int value) {
        if(totalCount != value) {
            totalCount = value;
        }
    }
}
