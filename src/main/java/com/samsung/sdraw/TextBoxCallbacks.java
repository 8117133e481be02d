package com.samsung.sdraw;

/**
 * What the text box reports back to its view: the id of the text object it edits.
 */
interface TextBoxCallbacks {
    void setObjectID(int objectID);

    int getObjectID();
}
