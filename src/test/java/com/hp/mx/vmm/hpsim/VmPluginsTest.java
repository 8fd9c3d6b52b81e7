/*
 * Runs the identifier and both association handlers end to end, against the one in-memory H2
 * database and a VMManagerServer that is started once for the class on a free port. The database,
 * node controller and associations manager are static singletons. So before each test the settings
 * are reset, the guest data cleared, device_associations emptied and the four devices re-entered
 * with fresh association entries. The tests then check table rows, guest data, the parent, the
 * container tree, and that the associations write lock is left as it was found.
 */
package com.hp.mx.vmm.hpsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.vmm.hpsim.identification.VMMHostIdentification;
import com.hp.mx.vmm.hpsim.identification.associations.VMGuestAssociationDataHandler;
import com.hp.mx.vmm.hpsim.identification.associations.VMHostAssociationDataHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import vmmanager.VMManagerServer;

/** The plug-ins as the CMS joins them, on the H2 database and the VM manager stand-in. */
@Timeout(30)
class VmPluginsTest {

    private static final String GUEST = NodeSubTypeMapper.VMGUEST_SUBTYPE.toString();
    private static final String HOST = NodeSubTypeMapper.VMHOST_SUBTYPE.toString();
    private static VMManagerServer vmManager;
    private static int port;

    private final NodeAssociationsManager manager = NodeAssociationsManager.getDefaultManager();
    /**
     * JUnit makes a new instance for each test, so these nodes and their subtype sets start fresh,
     * and a test that clears subtypes affects only itself.
     */
    private final MxNode host = device(1, "HOST-SN", HOST);
    private final MxNode guest = device(2, "GUEST-SN", GUEST);
    private final MxNode plain = device(3, "PLAIN-SN", null);
    /**
     * A VMGuest whose serial the VM manager does not know, so it has no host.
     */
    private final MxNode orphan = device(4, "ORPHAN-SN", GUEST);

    @BeforeAll
    static void startVmManager() throws IOException {
        port = freePort();
        // UNDISCOVERED-SN matches no entered node, so the host tests expect a row and guest data
        // for key 2 alone.
        vmManager = new VMManagerServer(Map.of("HOST-SN", List.of("GUEST-SN", "UNDISCOVERED-SN")));
        vmManager.start(port);
    }

    @AfterAll
    static void stopVmManager() throws IOException {
        vmManager.stop();
    }

    @BeforeEach
    void enterDevices() throws SQLException {
        // Reset before every test because some tests switch these off or point VMMPort at a port
        // where nothing listens.
        System.setProperty("VMMInstalled", "yes");
        System.setProperty("mx.cms.os", "Windows");
        System.setProperty("VMMPort", String.valueOf(port));
        vmManager.getGuestData().clear();
        try (Connection connection = DatabaseManager.getDefaultDatabase().getConnection("test")) {
            // The database lives as long as the JVM, so without this delete, rows from earlier
            // tests would remain.
            connection.createStatement().executeUpdate("delete from device_associations");
        }
        for (MxNode node : List.of(host, guest, plain, orphan)) {
            MxNodeController.getDefaultControllerNoEx().addNode(node);
            // With renew, an empty entry takes the old one's place, dropping the parent, tree and
            // associations an earlier test left.
            manager.getNodeAssociations(node.getDeviceKey(), true);
        }
    }

    @Test
    void identifyNodeMarksVmHostsOnly() {
        // The identifier's VMHost guess must outrank the Server guess at 50 to become the best
        // guess; plain, unknown to the VM manager, keeps a null subtype.
        assertEquals(HOST, identify(host));
        assertNull(identify(plain));
    }

    @Test
    void uniqueIdIsTheUuidElseTheIdentifyingNumberOfGuestsOnly() {
        VMMHostIdentification identifier = new VMMHostIdentification();
        DeviceIdentificationData state = state(guest);
        // Without a uuid the identifying number is used, and once a uuid is set it wins. Plain
        // gets null with the very same state because it has no guest subtype.
        state.setIdAttribute("mswin.identifyingnumber", "ID-1");
        assertEquals("ID-1", identifier.getUniqueIdentifierFromSystem(guest, state));
        state.setIdAttribute("mswin.uuid", "UUID-1");
        assertEquals("UUID-1", identifier.getUniqueIdentifierFromSystem(guest, state));
        assertNull(identifier.getUniqueIdentifierFromSystem(plain, state));
    }

    @Test
    void hostHandlerStoresItsDiscoveredGuestsAndHandsOnTheirData() throws SQLException {
        new VMHostAssociationDataHandler(host).getAssociationData(host, state(host));
        // Only the discovered guest is stored: guest key 2 to host key 1.
        assertEquals(List.of("2,1,VMGuestToVMHost"), rows());
        assertEquals(List.of("2 GUEST-SN guest-2 address-2 OS-2"), vmManager.getGuestData());
        assertEquals(1, manager.getNodeAssociations(2).getParent());
        // Preorder labels are root 1 and then its child 2, so the guest hangs under the host.
        assertEquals("[1, 2]", treeOf(1));
        assertWriteLockReleased();
    }

    @Test
    void guestHandlerStoresItsHost() throws SQLException {
        new VMGuestAssociationDataHandler(guest).getAssociationData(guest, state(guest));
        assertEquals(List.of("2,1,VMGuestToVMHost"), rows());
        assertEquals("[1, 2]", treeOf(1));
        assertWriteLockReleased();
    }

    @Test
    void loadAssociationDataFromDbRebuildsParentAndTreeFromTheTable() throws SQLException {
        // The row goes to the table only, not to the in-memory entries, so the loads must read it
        // back from the table.
        store(2);
        NodeAssociations hostEntry = new VMHostAssociationDataHandler(host).loadAssociationDataFromDb(host);
        NodeAssociations guestEntry = new VMGuestAssociationDataHandler(guest).loadAssociationDataFromDb(guest);
        assertEquals(1, guestEntry.getParent());
        assertEquals("[1, 2]", treeOf(1));
        // NodeAssociations keeps the identity equals, so this checks that the load returned the
        // manager's own entry for the host.
        assertEquals(hostEntry, manager.getNodeAssociations(1));
    }

    @Test
    void buildContainerTreeHangsTheGuestTreeUnderTheHost() {
        NodeAssociations hostEntry = manager.getNodeAssociations(1);
        new VMHostAssociationDataHandler(host).buildContainerTree(hostEntry, guest, host);
        assertEquals("[1, 2]", treeOf(1));
        assertEquals(1, manager.getNodeAssociations(2).getParent());

        // Renewing gives the host an empty tree, so the next check shows the guest handler,
        // starting from the guest's entry, hangs the guest into the host's entry itself.
        manager.getNodeAssociations(1, true);
        new VMGuestAssociationDataHandler(guest).buildContainerTree(manager.getNodeAssociations(2), guest, host);
        assertEquals("[1, 2]", treeOf(1));
    }

    @Test
    void integrationOffOrCmsNotOnWindowsAsksNothingAndRemovesAssociations() throws SQLException {
        for (String[] setting : new String[][] {{"VMMInstalled", "no"}, {"mx.cms.os", "Linux"}}) {
            // Rerun so that the setting changed in the previous pass is back on and only one
            // setting is off at a time.
            enterDevices();
            System.setProperty(setting[0], setting[1]);
            assertNull(identify(host));
            // A row is stored before each handler, so an empty table shows the handler deleted
            // existing rows rather than merely adding none.
            store(2);
            new VMHostAssociationDataHandler(host).getAssociationData(host, state(host));
            assertEquals(List.of(), rows());
            store(2);
            new VMGuestAssociationDataHandler(guest).getAssociationData(guest, state(guest));
            assertEquals(List.of(), rows());
            assertEquals(List.of(), vmManager.getGuestData());
        }
    }

    @Test
    void unreachableVmManagerAddsNothingThrowsNothingAndLeavesAnotherThreadsLock() throws IOException, SQLException {
        // This port was free and has been closed again, so nothing answers the registry lookup.
        System.setProperty("VMMPort", String.valueOf(freePort()));
        assertNull(identify(host));
        // Takes the lock as another thread would hold it; the handlers must leave it taken, not
        // release it.
        assertTrue(NodeAssociationsManager.isWriteLockForAssociationsAvailable());
        new VMHostAssociationDataHandler(host).getAssociationData(host, state(host));
        new VMGuestAssociationDataHandler(guest).getAssociationData(guest, state(guest));
        boolean released = NodeAssociationsManager.isWriteLockForAssociationsAvailable();
        // Released before the asserts, so a failure cannot leave the static lock taken for later
        // tests.
        NodeAssociationsManager.releaseWriteLock();
        assertFalse(released);
        assertEquals(List.of(), rows());
    }

    @Test
    void guestWithoutHostOrDeviceWithoutSubtypeIsCleanedUp() throws SQLException {
        // A row from orphan key 4 to host 1; the VM manager names no host for ORPHAN-SN, so the
        // handler must delete the row.
        store(4);
        new VMGuestAssociationDataHandler(orphan).getAssociationData(orphan, state(orphan));
        assertEquals(List.of(), rows());

        store(2);
        // Without its VMGuest subtype the guest's rows are removed, and likewise the host's
        // without VMHost.
        guest.getDeviceSubTypes().clear();
        new VMGuestAssociationDataHandler(guest).getAssociationData(guest, state(guest));
        assertEquals(List.of(), rows());
        store(2);
        host.getDeviceSubTypes().clear();
        new VMHostAssociationDataHandler(host).getAssociationData(host, state(host));
        assertEquals(List.of(), rows());
    }

    private static MxNode device(int key, String serialNumber, String subType) {
        // Every device is named "guest-" plus its key, the host too; these values make up the
        // guest data line the host handler test expects.
        MxNode node = new MxNode(key, "guest-" + key, serialNumber, "address-" + key, "OS-" + key, "Server");
        if (subType != null) {
            node.getDeviceSubTypes().add(subType);
        }
        return node;
    }

    private static DeviceIdentificationData state(MxNode node) {
        DeviceIdentificationData state = new DeviceIdentificationData(node.getSerialNumber());
        state.addIdStateInfo("Server", null, "model", 50);
        return state;
    }

    /** The subtype of the best guess after identification. */
    private static String identify(MxNode node) {
        DeviceIdentificationData state = state(node);
        new VMMHostIdentification().identifyNode(node, state);
        // The best guess is never null here, because the state always holds the Server guess.
        return state.getBestGuessItem().getSubTypeId();
    }

    private static void assertWriteLockReleased() {
        // Taking the lock proves it was free, and releasing it restores that for the next test.
        assertTrue(NodeAssociationsManager.isWriteLockForAssociationsAvailable());
        NodeAssociationsManager.releaseWriteLock();
    }

    private String treeOf(int deviceKey) {
        List<Object> labels = new ArrayList<>();
        DefaultMutableTreeNode tree = manager.getNodeAssociations(deviceKey).getContainerDeviceTree();
        // A tree node's toString is its user object, the device key, so a host with one guest
        // reads "[1, 2]".
        tree.preorderEnumeration().asIterator().forEachRemaining(labels::add);
        return labels.toString();
    }

    /** Stores the guest's association with host 1 in the table alone. */
    private static void store(int guestKey) throws SQLException {
        // Writes past the manager, so no in-memory entry knows of the row.
        try (Connection connection = DatabaseManager.getDefaultDatabase().getConnection("test");
             PreparedStatement insert = connection.prepareStatement("insert into device_associations values (?, 1, 'VMGuestToVMHost')")) {
            insert.setInt(1, guestKey);
            insert.executeUpdate();
        }
    }

    private static List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DatabaseManager.getDefaultDatabase().getConnection("test");
             ResultSet result = connection.createStatement().executeQuery("select * from device_associations order by 1")) {
            while (result.next()) {
                rows.add(result.getInt(1) + "," + result.getInt(2) + "," + result.getString(3));
            }
        }
        return rows;
    }

    private static int freePort() throws IOException {
        // For port 0 the OS picks an unused port; the socket closes on return, so nothing listens
        // there until a server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
