/*
 * A base for connection listeners that keeps the app's OnConnectionListener for subclasses to
 * report to.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.utils.CMChatListener;

import org.jivesoftware.smack.AbstractConnectionListener;

/**
 * A connection listener that reports to the app's OnConnectionListener.
 */
public abstract class CMAbstractConnectionListener extends AbstractConnectionListener {

    /**
     * Set once by the constructor and may be null if the caller passes null.
     */
    protected final CMChatListener.OnConnectionListener mListener;

    public CMAbstractConnectionListener(CMChatListener.OnConnectionListener listener) {
        mListener = listener;
    }
}
