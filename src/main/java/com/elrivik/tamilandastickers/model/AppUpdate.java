package com.elrivik.tamilandastickers.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The remote-config "app_update" object. A forced update uses the immediate in-app update flow.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppUpdate {

    /**
     * Stays false when the JSON omits the key.
     */
    private boolean forced;

    /**
     * Jackson needs this no-argument constructor to build the object.
     */
    public AppUpdate() {
    }

    public boolean getForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }
}
