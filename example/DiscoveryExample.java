// Plays the CMS's part for the plug-ins: starts the VM manager stand-in, enters a few discovered
// devices, runs the identifier and the two association handlers on them, and prints what came back.

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.vmm.hpsim.identification.VMMHostIdentification;
import com.hp.mx.vmm.hpsim.identification.associations.VMGuestAssociationDataHandler;
import com.hp.mx.vmm.hpsim.identification.associations.VMHostAssociationDataHandler;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import vmmanager.VMManagerServer;

public class DiscoveryExample {

    public static void main(String[] args) throws Exception {
        int port;
        // For port 0 the OS picks an unused port; the socket closes at once so the VM manager
        // server below can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // VMMInstalled yes and a Windows CMS OS switch the integration on, since the tests show
        // that either one off makes the plug-ins ask nothing; VMMPort is the registry port
        // SIMIntegration looks up, with VMMHost left at localhost.
        System.setProperty("VMMInstalled", "yes");
        System.setProperty("mx.cms.os", "Windows Server");
        System.setProperty("VMMPort", String.valueOf(port));
        // GUEST-SN-9 belongs to no entered node, so only the two discovered guests get rows and
        // guest data.
        VMManagerServer vmManager = new VMManagerServer(Map.of("HOST-SN-1", List.of("GUEST-SN-1", "GUEST-SN-2", "GUEST-SN-9")));
        vmManager.start(port);

        String guest = NodeSubTypeMapper.VMGUEST_SUBTYPE.toString();
        MxNode host = new MxNode(1, "vmhost", "HOST-SN-1", "vmhost.lab", "Windows Server 2003", "Server");
        MxNode guest1 = new MxNode(2, "guest1", "GUEST-SN-1", "guest1.lab", "Windows Server 2003", "Server");
        MxNode guest2 = new MxNode(3, "guest2", "GUEST-SN-2", "guest2.lab", "Linux", "Server");
        // The plain device's serial is not in the server's map, so it gets neither a subtype nor
        // associations.
        MxNode plain = new MxNode(4, "plain", "PLAIN-SN-1", "plain.lab", "Linux", "Server");
        List<MxNode> devices = List.of(host, guest1, guest2, plain);
        // Each state starts with a Server guess at confidence 50; the guests' guess already
        // carries VMGuest, while the host's and plain's carry none, leaving it to the identifier.
        Map<MxNode, DeviceIdentificationData> states = Map.of(
                host, state(host, null), guest1, state(guest1, guest), guest2, state(guest2, guest), plain, state(plain, null));
        // A guest's unique id is its mswin.uuid, else its mswin.identifyingnumber, so guest1
        // prints the uuid and guest2 the identifying number.
        states.get(guest1).setIdAttribute("mswin.uuid", "4C4C4544-0042-3510-8052-B4C04F333231");
        states.get(guest2).setIdAttribute("mswin.identifyingnumber", "56 4D 2A 1B");

        VMMHostIdentification identifier = new VMMHostIdentification();
        System.out.println("Identification:");
        for (MxNode device : devices) {
            // The associations manager turns serial numbers into device keys from the controller's
            // nodes, so every device must be entered before the handlers run.
            MxNodeController.getDefaultControllerNoEx().addNode(device);
            identifier.identifyNode(device, states.get(device));
            // The best guess is the one with the highest confidence. Its subtype must be copied
            // into the node before getUniqueIdentifierFromSystem, which answers only for guests.
            // The plain device's best guess has no subtype, hence the null check.
            String subType = states.get(device).getBestGuessItem().getSubTypeId();
            if (subType != null) {
                device.getDeviceSubTypes().add(subType);
            }
            System.out.println("  " + device.getNameString() + ": subtypes " + device.getDeviceSubTypes()
                    + ", unique id " + identifier.getUniqueIdentifierFromSystem(device, states.get(device)));
        }

        // The host handler stores a VMGuestToVMHost row for each discovered guest and sends their
        // data to the VM manager. Each guest handler stores the row to its host. The table is
        // written by merge on all three columns, so both sides' rows for a guest end as one row,
        // and the output is 2, 1 and 3, 1.
        new VMHostAssociationDataHandler(host).getAssociationData(host, states.get(host));
        new VMGuestAssociationDataHandler(guest1).getAssociationData(guest1, states.get(guest1));
        new VMGuestAssociationDataHandler(guest2).getAssociationData(guest2, states.get(guest2));
        System.out.println("device_associations (devicekey1, devicekey2, associationtype):");
        try (Connection connection = DatabaseManager.getDefaultDatabase().getConnection("DiscoveryExample");
             ResultSet rows = connection.createStatement().executeQuery("select * from device_associations order by 1")) {
            while (rows.next()) {
                System.out.println("  " + rows.getInt(1) + ", " + rows.getInt(2) + ", " + rows.getString(3));
            }
        }
        System.out.println("Guest data handed to the VM manager:");
        // Each line holds key, serial number, name, address and OS joined by spaces, e.g. "2
        // GUEST-SN-1 guest1 guest1.lab Windows Server 2003".
        vmManager.getGuestData().forEach(line -> System.out.println("  " + line));

        // Each load rebuilds its entry's parent and container tree from the table alone. hostEntry
        // stays the manager's entry for the host while the guests load, as the test checks, so the
        // tree printed afterwards shows the guests under the host.
        NodeAssociations hostEntry = new VMHostAssociationDataHandler(host).loadAssociationDataFromDb(host);
        System.out.println("Loaded from the table:");
        for (MxNode device : List.of(guest1, guest2)) {
            NodeAssociations entry = new VMGuestAssociationDataHandler(device).loadAssociationDataFromDb(device);
            // Both guests print parent 1, the host's key.
            System.out.println("  " + device.getNameString() + ": parent " + entry.getParent());
        }
        System.out.println("  container tree of " + host.getNameString() + ":");
        // Walks the tree in preorder; each node prints as its device key, indented two spaces for
        // each level below the root.
        for (Object node : Collections.list(hostEntry.getContainerDeviceTree().preorderEnumeration())) {
            System.out.println("    " + "  ".repeat(((DefaultMutableTreeNode) node).getLevel()) + node);
        }
        vmManager.stop();
    }

    /** What the CMS's other identifiers found: a Server, with the subtype given. */
    private static DeviceIdentificationData state(MxNode device, String subType) {
        DeviceIdentificationData state = new DeviceIdentificationData(device.getSerialNumber());
        // With a null subType, any subtype the best guess ends up with comes from identifyNode.
        state.addIdStateInfo("Server", subType, "Server model", 50);
        return state;
    }
}
