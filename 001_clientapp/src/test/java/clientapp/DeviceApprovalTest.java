/*
 * Runs DBHelper.DeviceApprovedTask directly against MariaDB and checks what it leaves in the
 * devices and devactions tables. setUp creates the schema if it is missing, opens a connection,
 * puts it in the static DBHelper.cn for the tasks to use, and gives MainWindow an empty devices
 * table. tearDown deletes every row stored under the test IMEI from both tables, so each test
 * starts with no device and no logged actions.
 */
package clientapp;

import static org.junit.Assert.*;

import channelserver.Device;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Approving a pending device through the real DBHelper tasks on MariaDB: a TC65 device is stored
 * with tc65 = 1, and re-approving a known device (the table's Device, con_time in its timetable
 * slot) keeps the stored timetable.
 */
public class DeviceApprovalTest {

    /**
     * Unique per run and at most eight digits after the prefix; e.g. 1700000012345 % 100000000 =
     * 12345 gives "approval12345". Both tests share it, which is why tearDown clears it.
     */
    private static final String IMEI = "approval" + System.currentTimeMillis() % 100000000;
    private Connection cn;

    @Before
    public void setUp() throws Exception {
        PlaceholderLanguage.init();
        // Must run before connecting, because the URL below names the irzserver database, which a
        // fresh database server lacks.
        LoginTest.schema();
        cn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/irzserver?user=admin&password=CHANGE_ME&allowMultiQueries=true");
        // The tasks read the static DBHelper.cn, so they run on this connection.
        DBHelper.cn = cn;
        // The static devices table is given an empty model, so it is not null while a task runs.
        MainWindow.devicesTable = new javax.swing.JTable(new DeviceTableModel(new java.util.ArrayList<>()));
    }

    @After
    public void tearDown() throws Exception {
        // devactions rows are removed too; otherwise the second test's count of exactly 2 would
        // include rows from the first test.
        try (PreparedStatement st = cn.prepareStatement("DELETE FROM devices WHERE imei=?");
                PreparedStatement st2 = cn.prepareStatement("DELETE FROM devactions WHERE imei=?")) {
            st.setString(1, IMEI);
            st.executeUpdate();
            st2.setString(1, IMEI);
            st2.executeUpdate();
        }
        // Cleared before closing, so no later test reaches a closed connection through the static
        // field.
        DBHelper.cn = null;
        cn.close();
    }

    /**
     * Reads one column of the test device's row as text, e.g. "1" for a numeric column; it fails
     * the test when no row exists.
     */
    private String column(String name) throws Exception {
        try (PreparedStatement st = cn.prepareStatement("SELECT * FROM devices WHERE imei=?")) {
            st.setString(1, IMEI);
            try (ResultSet rs = st.executeQuery()) {
                assertTrue(rs.next());
                return rs.getString(name);
            }
        }
    }

    @Test
    public void tc65StoredAndTimetableKept() throws Exception {
        // A null device stands for a device not yet in the table, so the row is inserted.
        new DBHelper.DeviceApprovedTask(IMEI, "pw12", "d", true, "127.0.0.1:6801", true, null, "").call();
        assertEquals("1", column("tc65"));
        // Sets values directly in the database, so the next approval can show whether it keeps
        // them or overwrites them.
        try (PreparedStatement st = cn.prepareStatement("UPDATE devices SET timetable='7', con_time='1700000000000' WHERE imei=?")) {
            st.setString(1, IMEI);
            st.executeUpdate();
        }
        Device fromTable = new Device(IMEI, "127.0.0.1", "d", 0, 6801, true, 0, true, "", "", "", "", "1700000000000",
                "pw12", true, false, null, false, 0, "-", "-", "", "", false);
        new DBHelper.DeviceApprovedTask(IMEI, "pw12", "d2", true, "127.0.0.1:6802", true, fromTable, "").call();
        assertEquals("7", column("timetable"));
        assertEquals("6802", column("port"));
    }

    /** Re-approving a stored device whose phone1 and description are NULL logs the change (old and new rows). */
    @Test
    public void reapprovalOverNullPhoneAndDescription() throws Exception {
        // First approval stores the row; the count below shows it adds no devactions row of its
        // own.
        new DBHelper.DeviceApprovedTask(IMEI, "pw12", "d", true, "127.0.0.1:6801", false, null, "").call();
        try (PreparedStatement st = cn.prepareStatement("UPDATE devices SET phone1=NULL, description=NULL WHERE imei=?")) {
            st.setString(1, IMEI);
            st.executeUpdate();
        }
        // Same IMEI, changed description "d2", over the NULL columns set just above.
        new DBHelper.DeviceApprovedTask(IMEI, "pw12", "d2", true, "127.0.0.1:6801", false, null, "").call();
        try (PreparedStatement st = cn.prepareStatement("SELECT COUNT(*) FROM devactions WHERE imei=?")) {
            st.setString(1, IMEI);
            try (ResultSet rs = st.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
        }
    }
}
