package com.peldazo.eshowdmeo;

/**
 * Called by DialogUtil once the user has given the asked value.
 */
public interface IDialog {
    void onResult();
}
