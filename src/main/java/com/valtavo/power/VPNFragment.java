package com.valtavo.power;

import androidx.fragment.app.Fragment;

/**
 * A connect screen of one protocol. Its host calls the set methods as the connection changes.
 */
public abstract class VPNFragment extends Fragment {
    public abstract String getProtocolName();

    public abstract void setConnecting();

    public abstract void setConnected();

    public abstract void setDisconnected();
}
