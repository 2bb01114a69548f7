/*
 * Keeps a process-wide registry of logged-in GUI config sessions keyed by session id, plus a
 * one-way flag that closes registration. Every read and write of the map synchronizes on the map
 * itself, so login, logout, listing and idle cleanup from different connections do not interleave.
 * After preventNewGuiLogins, register refuses every new id while existing sessions stay.
 */
package de.ei.eas2.config;

import de.ei.eas2.common.ClientInstance;

import java.util.ArrayList;
import java.util.HashMap;

public class GuiClientManagement {

    private static HashMap<String, ClientInstance> guiClients = new HashMap<>();

    /**
     * One-way: nothing in this class resets it to false.
     */
    private static boolean dontAcceptNewGuiRegistrations = false;

    public static void preventNewGuiLogins() {
        dontAcceptNewGuiRegistrations = true;
    }

    protected static boolean register(String guiId) {
        synchronized (guiClients) {
            if (dontAcceptNewGuiRegistrations) {
                return false;
            } else {
                // A repeated id replaces its entry with a fresh ClientInstance, dropping the name,
                // mode and IP set earlier.
                guiClients.put(guiId, new ClientInstance(guiId));
                return true;
            }
        }
    }

    protected static void unregister(String guiId) {
        synchronized (guiClients) {
            guiClients.remove(guiId);
        }
    }

    protected static boolean isGuiClientRegistered(String guiId) {
        synchronized (guiClients) {
            return guiClients.containsKey(guiId);
        }
    }

    protected static ClientInstance getGuiClientInfos(String guiId) {
        synchronized (guiClients) {
            return guiClients.get(guiId);
        }
    }

    public static int getGuiClientCount() {
        synchronized (guiClients) {
            return guiClients.size();
        }
    }

    /**
     * Does nothing for an unknown id, so it only takes effect after a successful register;
     * setGuiClientIp behaves the same way.
     */
    protected static void setGuiClientInfos(String guiId, String userName, ClientInstance.Mode mode) {
        synchronized (guiClients) {
            ClientInstance ci = guiClients.get(guiId);
            if (ci != null) {
                ci.setClientName(userName);
                ci.setClientMode(mode);
            }
        }
    }

    protected static void setGuiClientIp(String guiId, String ip) {
        synchronized (guiClients) {
            ClientInstance ci = guiClients.get(guiId);
            if (ci != null) {
                ci.setClientIp(ip);
            }
        }
    }

    public static HashMap<String, ClientInstance> getGuiClientList() {
        synchronized (guiClients) {
            HashMap<String, ClientInstance> result = new HashMap<>();
            // Copies the map but not its ClientInstance objects. Callers can iterate without
            // holding the lock, yet changes to an instance still show in the registry.
            guiClients.forEach((id, client) -> result.put(id, client));
            return result;
        }
    }

    public static void removeIdleSessions() {
        synchronized (guiClients) {
            ArrayList<ClientInstance> idleClients = new ArrayList<>();
            // Takes a snapshot first, because removing from guiClients while iterating it with
            // forEach would throw ConcurrentModificationException.
            guiClients.forEach((id, client) -> idleClients.add(client));
            idleClients.stream()
                    .filter(client -> client.isIdle())
                    .forEach(client -> guiClients.remove(client.getClientId()));
        }
    }

}
