package org.jivesoftware.smack;

/**
 * Logs a connection that closed on error back in, with the credentials of its last login, and then
 * tells its connection listeners reconnectionSuccessful(). The wait before an attempt grows by a
 * second with each failed one. A stream conflict or not-authorized (another login of the account,
 * or the account deleted) is not retried.
 */
public class ReconnectionManager extends AbstractConnectionListener {

    private static ReconnectionManager sInstance = null;

    private final XMPPConnection connection;
    private volatile boolean done = false;
    private volatile int attempts = 0;
    private Thread reconnectionThread = null;

    private ReconnectionManager(XMPPConnection connection) {
        this.connection = connection;
    }

    /**
     * Watches this connection from now on, in place of the one registered before.
     */
    public static synchronized void register(XMPPConnection connection) {
        if (sInstance != null) {
            sInstance.stop();
        }
        sInstance = new ReconnectionManager(connection);
        connection.addConnectionListener(sInstance);
    }

    /**
     * The next attempt comes at once and the waits grow again from there.
     */
    public static synchronized void resetAttempts() {
        if (sInstance != null) {
            sInstance.attempts = 0;
            sInstance.wakeUp();
        }
    }

    public static synchronized void stopReconection() {
        if (sInstance != null) {
            sInstance.stop();
        }
    }

    private synchronized void stop() {
        done = true;
        wakeUp();
    }

    private synchronized void wakeUp() {
        if (reconnectionThread != null) {
            reconnectionThread.interrupt();
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        String message = e.getMessage();
        if ("stream:error (conflict)".equals(message) || "stream:error (not-authorized)".equals(message)) {
            return;
        }
        startReconnection();
    }

    private synchronized void startReconnection() {
        if (done || (reconnectionThread != null && reconnectionThread.isAlive())) {
            return;
        }
        reconnectionThread = new Thread("Smack Reconnection Manager") {
            @Override
            public void run() {
                while (!done && !connection.isAuthenticated()) {
                    try {
                        Thread.sleep(1000L * attempts++);
                    } catch (InterruptedException e) {
                        // woken early by resetAttempts or stopReconection
                    }
                    if (done) {
                        return;
                    }
                    try {
                        connection.connect();
                        connection.relogin();
                        attempts = 0;
                        connection.notifyReconnectionSuccessful();
                        return;
                    } catch (Exception e) {
                        connection.disconnect();
                    }
                }
            }
        };
        reconnectionThread.setDaemon(true);
        reconnectionThread.start();
    }
}
