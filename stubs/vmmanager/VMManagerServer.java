// Stand-in for the VM manager server: answers from a given inventory of VM host serial numbers and
// their guests' serial numbers, bound in an RMI registry on this machine's loopback address, and
// keeps the guest data that it is handed.
package vmmanager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VMManagerServer implements VMManager {

    private final Map<String, List<String>> guestsByHost;
    private final List<String> guestData = Collections.synchronizedList(new ArrayList<>());
    private Registry registry;

    public VMManagerServer(Map<String, List<String>> guestsByHost) {
        this.guestsByHost = guestsByHost;
    }

    /** Binds this server in a new registry on the loopback port. */
    public void start(int port) throws RemoteException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        System.setProperty("java.rmi.server.hostname", loopback.getHostAddress());
        RMIServerSocketFactory onLoopback = p -> new ServerSocket(p, 0, loopback);
        registry = LocateRegistry.createRegistry(port, null, onLoopback);
        registry.rebind(NAME, UnicastRemoteObject.exportObject(this, 0, null, onLoopback));
    }

    /** Unbinds the server and its registry, so no RMI thread holds the JVM. */
    public void stop() throws NoSuchObjectException {
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    /** What setGuestData was handed, one line a call. */
    public List<String> getGuestData() {
        return guestData;
    }

    public boolean isVmHost(int deviceKey, String serialNumber, String workingAddress) {
        return guestsByHost.containsKey(serialNumber);
    }

    public String getHostSNForGuest(int deviceKey, String serialNumber, String name, String workingAddress, String osName) {
        for (Map.Entry<String, List<String>> host : guestsByHost.entrySet()) {
            if (host.getValue().contains(serialNumber)) {
                return host.getKey();
            }
        }
        return null;
    }

    public List<String> getGuestSNsForHost(int deviceKey, String serialNumber, String name, String workingAddress, String osName) {
        return guestsByHost.get(serialNumber);
    }

    public void setGuestData(int deviceKey, String serialNumber, String name, String workingAddress, String osName) {
        guestData.add(deviceKey + " " + serialNumber + " " + name + " " + workingAddress + " " + osName);
    }
}
