package channelserver;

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
        DBHelper.connectMySqlDb("127.0.0.1", "3306", "admin", "CHANGE_ME");
        DBHelper.connectMySqlDb("127.0.0.1", "3306", "admin", "CHANGE_ME");
        try (Statement st = DBHelper.cn.createStatement()) {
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
}
