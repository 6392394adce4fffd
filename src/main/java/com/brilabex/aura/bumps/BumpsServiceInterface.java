package com.brilabex.aura.bumps;

import android.content.Context;
import android.os.Bundle;

/**
 * The service side of the detector: its context and the messenger of the client bound to it.
 */
public interface BumpsServiceInterface {

    /**
     * what is the message code and the bundle carries its data for the bound client.
     */
    void sendMessage(Bundle bundle, int what);

    Context getContext();
}
