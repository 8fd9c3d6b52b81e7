/*
 * Wraps one remote VMManager reference for the identification and association plug-ins. The
 * constructor resolves it once from the RMI registry, and every method passes its arguments on
 * unchanged and returns the remote answer. Nothing is caught here, so a VMM that stops answering
 * reaches the caller as a RemoteException.
 */
package com.hp.mx.vmm.hpsim;

import com.hp.mx.database.GlobalSettings;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.security.GeneralSecurityException;
import java.util.List;

import vmmanager.VMManager;

/**
 * The plug-ins' client of the VMM: looks the VMM up in its RMI registry, on the host and port of
 * the settings VMMHost and VMMPort, and asks it over RMI.
 */
public class SIMIntegration {

    private final VMManager vmManager;

    public SIMIntegration() throws IOException, NotBoundException, GeneralSecurityException {
        // The defaults are localhost and 1099, the standard RMI registry port; a VMMPort that is
        // not a number throws NumberFormatException.
        String host = GlobalSettings.getProperty("VMMHost", "localhost");
        int port = Integer.parseInt(GlobalSettings.getProperty("VMMPort", "1099"));
        // getRegistry does not connect, but lookup does: a port where nothing listens fails here
        // with a RemoteException, and a name the server never bound fails with NotBoundException.
        vmManager = (VMManager) LocateRegistry.getRegistry(host, port).lookup(VMManager.NAME);
    }

    public boolean isVmHost(int deviceKey, String serialNumber, String workingAddress) throws RemoteException {
        return vmManager.isVmHost(deviceKey, serialNumber, workingAddress);
    }

    public String getHostSNForGuest(int deviceKey, String serialNumber, String name, String workingAddress, String osName)
            throws RemoteException {
        return vmManager.getHostSNForGuest(deviceKey, serialNumber, name, workingAddress, osName);
    }

    /**
     * The guest serial numbers come back as a raw List, just as the remote method returns them.
     */
    public List getGuestSNsForHost(int deviceKey, String serialNumber, String name, String workingAddress, String osName)
            throws RemoteException {
        return vmManager.getGuestSNsForHost(deviceKey, serialNumber, name, workingAddress, osName);
    }

    public void setGuestData(int deviceKey, String serialNumber, String name, String workingAddress, String osName)
            throws RemoteException {
        vmManager.setGuestData(deviceKey, serialNumber, name, workingAddress, osName);
    }
}
