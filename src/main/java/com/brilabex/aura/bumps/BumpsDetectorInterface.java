package com.brilabex.aura.bumps;

/**
 * What AccAnalyzer asks of the detector: storing a finished bump and asking the user for its label.
 */
public interface BumpsDetectorInterface {

    /**
     * This only stores the bump. Asking the user for its label is a separate step, done through
     * openDialog.
     */
    void saveBump(Bump bump);

    /**
     * @return true when the label request went out, false while an earlier one is still open
     */
    boolean openDialog(long timestamp, int id);
}
