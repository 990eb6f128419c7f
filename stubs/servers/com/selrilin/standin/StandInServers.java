/*
 * Starts the stand-in servers of the SDK's tests and example on this machine: the IM server on
 * 127.0.0.1:5222, the adapter, file and history servers on 127.0.0.1:80 and the open service on
 * 127.0.0.1:9090. They share one store. Run alone: java com.selrilin.standin.StandInServers
 */
package com.selrilin.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StandInServers {
    public static final int IM_PORT = 5222;
    public static final int ADAPTER_PORT = 80;
    public static final int OPEN_SERVICE_PORT = 9090;

    private static ImServer im;

    private StandInServers() {
    }

    /** Starts the servers once per class loader; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (im == null) {
            ImServer server = new ImServer();
            server.start(IM_PORT);
            new HttpServices(server, IM_PORT).start(ADAPTER_PORT, OPEN_SERVICE_PORT);
            im = server;
        }
    }

    /** The newest SMS the stand-in "sent" to the phone, or null. */
    public static String lastSms(String phone) {
        return im.lastSms(phone);
    }

    /** Creates or replaces the account "<user>_<app key>", as an operator would, with nothing kept for it. */
    public static void addAccount(String node, String password, String nick, String phone) {
        ImServer.Account account = new ImServer.Account();
        account.password = password;
        account.name = nick;
        account.phone = phone;
        im.accounts.put(node, account);
        im.offline.remove(node);
    }

    /** The XML of every chat and groupchat message the IM server routed, oldest first. */
    public static List<String> routedMessages() {
        List<String> routed = new ArrayList<String>();
        for (Xml message : im.history) {
            routed.add(message.toString());
        }
        return routed;
    }

    /** The account's {password, nick, phone}, or null when there is none. */
    public static String[] account(String node) {
        ImServer.Account account = im.accounts.get(node);
        return account == null ? null : new String[] {account.password, account.name, account.phone};
    }

    /** Whether the account has a session on the IM server. */
    public static boolean isConnected(String node) {
        return !im.sessionsOf(node).isEmpty();
    }

    /** Whether a client sent its receipt for the message with this packet id. */
    public static boolean receiptReceived(String packetId) {
        return im.clientReceipts.contains(packetId);
    }

    /** Deletes the account ("<user>_<app key>"); its sessions end with not-authorized. */
    public static void deleteAccount(String node) {
        im.deleteAccount(node);
    }

    /** Drops the account's connections, as a failing network would. */
    public static void dropConnections(String node) {
        im.dropSessions(node);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers: IM 127.0.0.1:" + IM_PORT + ", adapter/pafs/hms 127.0.0.1:" + ADAPTER_PORT
                + ", open service 127.0.0.1:" + OPEN_SERVICE_PORT);
        Thread.currentThread().join();
    }
}
