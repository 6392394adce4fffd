package com.brilabex.aura.helper.interfaces;

/**
 * Asked by the activity before it handles a back press itself.
 */
public interface BackPressedListener {
    /**
     * @return true when the press was handled and the activity must not go back
     */
    boolean onBackPressed();
}
