package com.braredex.invitt;

public class StatusEventImpl implements StatusEvent {
    /**
     * Null until setStatus is called.
     */
    private InvittStatus invittStatus = null;
    
    /** The vessel which contains the Invitt Status object.*/
    public InvittStatus getStatus() {
        return invittStatus;
    }

    public void setStatus(InvittStatus invittStatus) {
        this.invittStatus = invittStatus;
    }
    
    

}
