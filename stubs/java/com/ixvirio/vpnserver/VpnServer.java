/*
 * Stand-in for the SafetyNet VPN server that VpnControllerPwf registers with and connects to.
 * The real server carries other machines' traffic and is not rebuilt here: this one keeps the
 * registered accounts in memory, answers a connect with a session id when the user and password
 * match a registration, ends a session on disconnect, and carries no traffic.
 */
package com.ixvirio.vpnserver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class VpnServer {

    private static final Map<String, String> sAccounts = new HashMap<String, String>();
    private static final Set<String> sSessions = new HashSet<String>();
    private static long sNextSession = 1;

    private VpnServer() {
    }

    /** Registers (or re-registers) an account; true when it is stored. */
    public static synchronized boolean register(String user, String password) {
        if (user == null || password == null) {
            return false;
        }
        sAccounts.put(user, password);
        return true;
    }

    /** A new session id for a registered user with the right password, null otherwise. */
    public static synchronized String connect(String user, String password) {
        if (user == null || password == null || !password.equals(sAccounts.get(user))) {
            return null;
        }
        String session = user + "#" + (sNextSession++);
        sSessions.add(session);
        return session;
    }

    /** Ends a session; true when it was open. */
    public static synchronized boolean disconnect(String session) {
        return sSessions.remove(session);
    }
}
