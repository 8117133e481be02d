package com.samsung.sdraw;

/**
 * What the canvas tells an application about one of its objects: its id (an image also keeps
 * the layer it was given).
 */
public class ObjectInfo {
    private int id = -1;
    private int layerID = 1;

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setLayerID(int layerID) {
        this.layerID = layerID;
    }
}
