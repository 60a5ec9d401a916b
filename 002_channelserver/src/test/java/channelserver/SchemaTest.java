package channelserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * src/DB/mysqlSchema runs on every connect (server and tray), so a second run over an existing
 * schema must pass and leave the procedure and event the tray alters in place.
 */
public class SchemaTest {
    @Test
    public void schemaRunsTwice() throws Exception {
        // The first connect may create the schema; the second runs the script over that existing
        // schema, which is the case under test.
        DBHelper.connectMySqlDb("127.0.0.1", "3306", "admin", "CHANGE_ME");
        DBHelper.connectMySqlDb("127.0.0.1", "3306", "admin", "CHANGE_ME");
        try (Statement st = DBHelper.cn.createStatement()) {
            // One row from SHOW PROCEDURE STATUS means the procedure survived the rerun; an empty
            // result fails the assertion.
            try (ResultSet rs = st.executeQuery("SHOW PROCEDURE STATUS WHERE Db='irzserver' AND Name='clear_commands'")) {
                assertTrue(rs.next());
            }
            try (ResultSet rs = st.executeQuery("SHOW EVENTS FROM irzserver WHERE Name='clear_commands_event'")) {
                assertTrue(rs.next());
            }
        } finally {
            DBHelper.close();
        }
    }

    /** Adding the csq column fills it for every device from its last gprs row. */
    @Test
    public void csqColumnFilledForEveryDevice() throws Exception {
        DBHelper.connectMySqlDb("127.0.0.1", "3306", "admin", "CHANGE_ME");
        try (Statement st = DBHelper.cn.createStatement()) {
            // Each of the two devices, suffixes 1 and 2, gets one gprs row with signal 11 or 12.
            // The rows are deleted first so every run starts from the same data.
            for (int i = 1; i <= 2; i++) {
                st.executeUpdate("DELETE FROM gprs WHERE imei='99062700000000" + i + "'");
                st.executeUpdate("DELETE FROM devices WHERE imei='99062700000000" + i + "'");
                st.executeUpdate("INSERT INTO devices (imei) VALUES ('99062700000000" + i + "')");
                st.executeUpdate("INSERT INTO gprs (conndate, imei, `signal`) VALUES (1000, '99062700000000" + i + "', 1" + i + ")");
            }
            // Without the column, the next connect takes the path that adds it and fills it.
            st.executeUpdate("ALTER TABLE devices DROP COLUMN csq");
            DBHelper.connectMySqlDb("127.0.0.1", "3306", "admin", "CHANGE_ME");
            String sql = "SELECT group_concat(csq ORDER BY imei) FROM devices WHERE imei LIKE '99062700000000%'";
            String got = null;
            // Polls up to 100 times, 100 ms apart (about 10 s), allowing for the fill to finish
            // after connect returns. group_concat ordered by imei must give "11,12": device 1,
            // then device 2.
            for (int i = 0; i < 100 && !"11,12".equals(got); i++, Thread.sleep(100)) {
                try (ResultSet rs = st.executeQuery(sql)) {
                    got = rs.next() ? rs.getString(1) : null;
                }
            }
            assertEquals("11,12", got);
        } finally {
            // A new statement is opened because the one from the try block is closed by now; LIKE
            // removes both test devices.
            try (Statement st = DBHelper.cn.createStatement()) {
                st.executeUpdate("DELETE FROM gprs WHERE imei LIKE '99062700000000%'");
                st.executeUpdate("DELETE FROM devices WHERE imei LIKE '99062700000000%'");
            }
            DBHelper.close();
        }
    }
}
