package org.jivesoftware.smack;

/**
 * This class declares no fields or methods, so instances hold no state.
 */
public class ReconnectionManager {
   
}
