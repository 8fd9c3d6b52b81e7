// Stand-in for the CMS's associations manager: one entry a device in memory, the associations kept
// in the table device_associations of the CMS database, and one write lock for them.
package com.hp.mx.core.nodemanager;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class NodeAssociationsManager {

    private static final NodeAssociationsManager defaultManager = new NodeAssociationsManager();
    private static final AtomicBoolean writeLock = new AtomicBoolean();

    private final Map<Integer, NodeAssociations> entries = new ConcurrentHashMap<>();

    public static NodeAssociationsManager getDefaultManager() {
        return defaultManager;
    }

    /** Takes the write lock when it is free; false when another holds it. */
    public static boolean isWriteLockForAssociationsAvailable() {
        return writeLock.compareAndSet(false, true);
    }

    public static void releaseWriteLock() {
        writeLock.set(false);
    }

    /** The device's one entry, made when missing. */
    public NodeAssociations getNodeAssociations(int deviceKey) {
        return entries.computeIfAbsent(deviceKey, NodeAssociations::new);
    }

    /** With renew, a new empty entry that takes the old one's place. */
    public NodeAssociations getNodeAssociations(int deviceKey, boolean renew) {
        if (!renew) {
            return getNodeAssociations(deviceKey);
        }
        NodeAssociations entry = new NodeAssociations(deviceKey);
        entries.put(deviceKey, entry);
        return entry;
    }

    /** The key of the discovered node with this serial number, 0 when none. */
    public int getAssociatedDeviceKey(String serialNumber) {
        for (MxNode node : MxNodeController.getDefaultControllerNoEx().getNodes()) {
            if (serialNumber.equals(node.getSerialNumber())) {
                return node.getDeviceKey();
            }
        }
        return 0;
    }

    /** Writes the entry's associations that the table lacks. */
    public void update(NodeAssociations entry) {
        try (Connection connection = DatabaseManager.getDefaultDatabase().getConnection("NodeAssociationsManager.update");
             PreparedStatement merge = connection.prepareStatement("merge into device_associations"
                     + " key (devicekey1, devicekey2, associationtype) values (?, ?, ?)")) {
            for (NodeAssociations.Association association : entry.getAssociations()) {
                merge.setInt(1, association.deviceKey1());
                merge.setInt(2, association.deviceKey2());
                merge.setString(3, association.associationType());
                merge.executeUpdate();
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("Associations of device " + entry.getDeviceKey() + " not stored", e);
        }
    }

    /** Deletes the rows of this type on either side of the device, in the table and in every entry. */
    public void deleteBothEntriesForThisDeviceAndAssocType(int deviceKey, String associationType)
            throws NodeAssociationsPersistenceException {
        try (Connection connection = DatabaseManager.getDefaultDatabase().getConnection("NodeAssociationsManager.delete");
             PreparedStatement delete = connection.prepareStatement("delete from device_associations"
                     + " where (devicekey1 = ? or devicekey2 = ?) and associationtype = ?")) {
            delete.setInt(1, deviceKey);
            delete.setInt(2, deviceKey);
            delete.setString(3, associationType);
            delete.executeUpdate();
        }
        catch (SQLException e) {
            throw new NodeAssociationsPersistenceException(e);
        }
        for (NodeAssociations entry : entries.values()) {
            entry.getAssociations().removeIf(association -> association.associationType().equals(associationType)
                    && (association.deviceKey1() == deviceKey || association.deviceKey2() == deviceKey));
        }
    }

    public void releaseConnections(Connection connection, Statement statement, ResultSet resultSet) {
        for (AutoCloseable resource : new AutoCloseable[] {resultSet, statement, connection}) {
            try {
                if (resource != null) {
                    resource.close();
                }
            }
            catch (Exception e) {
                // already closed or broken: nothing more to release
            }
        }
    }
}
