/*
 * Saves the application's properties whenever the observed model reports a change. On a change or
 * child-level event it builds a new InvittProperties, points it at the stored file name, fills it
 * from the held model and saves it; other event types are ignored. The model and file name must be
 * set before events arrive.
 */
package com.braredex.invitt;

import com.braredex.invitt.model.InvittModelElement;
import com.braredex.invitt.model.InvittModelEvent;
import com.braredex.invitt.model.InvittModelEventListener;
import com.braredex.invitt.model.InvittModelEventTypes;

/**
 * Listens for model updates and saves the properties.
 */
public class SavePropertiesListener implements InvittModelEventListener {
    private InvittModelElement model = null;
    /**
     * Starts true, so a new listener saves at once; setActivated(false) makes onEvent do nothing
     * without unregistering the listener.
     */
    private boolean activated = true;
    /** This property is from InvittProperties **/
    private String propsFileName = null;

    public void onEvent(InvittModelEvent event) {
        if (activated)
            switch (event.getType()) {
                case InvittModelEventTypes.CHANGED:
                case InvittModelEventTypes.CHILD_ADDED:
                case InvittModelEventTypes.CHILD_REPLACED:
                case InvittModelEventTypes.CHILD_REMOVED:
                case InvittModelEventTypes.CHILD_CHANGED:
                    // A new InvittProperties is made for each event, so each save writes the whole
                    // state derived from the model at that moment.
                    InvittProperties props = new InvittProperties();
                    props.setFilename(propsFileName);
                    props.derivePropertiesFromModel(model);
                    props.saveProperties();
                    break;
                default:
                    break;
            }
    }

    protected InvittModelElement getModel() {
        return model;
    }

    protected void setModel(InvittModelElement model) {
        this.model = model;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public String getPropsFileName() {
        return propsFileName;
    }

    public void setPropsFileName(String propsFileName) {
        this.propsFileName = propsFileName;
    }
}
