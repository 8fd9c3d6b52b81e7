// Stand-in for the VM manager's remote interface: the four calls that SIMIntegration makes.
package vmmanager;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface VMManager extends Remote {

    /** The name under which the VM manager is bound in its RMI registry. */
    String NAME = "VMManager";

    boolean isVmHost(int deviceKey, String serialNumber, String workingAddress) throws RemoteException;

    /** The serial number of the guest's host, null when the guest has none. */
    String getHostSNForGuest(int deviceKey, String serialNumber, String name, String workingAddress, String osName)
            throws RemoteException;

    /** The serial numbers of the host's guests, null when it is no VM host. */
    List<String> getGuestSNsForHost(int deviceKey, String serialNumber, String name, String workingAddress, String osName)
            throws RemoteException;

    void setGuestData(int deviceKey, String serialNumber, String name, String workingAddress, String osName)
            throws RemoteException;
}
