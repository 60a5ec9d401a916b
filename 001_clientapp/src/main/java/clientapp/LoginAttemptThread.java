package clientapp;

import java.sql.SQLException;

import javax.swing.SwingUtilities;

/**
 * The Enter button's background task: logs in to MySQL (unless already connected) and to the
 * server, waits for the server's answer, remembers the accounts that worked and then hands the
 * result to LoginAttemptResult on the event thread.
 */
class LoginAttemptThread extends Thread {
    final MainWindow mainWindow;
    private final String name, pass, sqlName, sqlPass;

    LoginAttemptThread(MainWindow mainWindow, String name, String pass, String sqlName, String sqlPass) {
        this.mainWindow = mainWindow;
        this.name = name;
        this.pass = pass;
        this.sqlName = sqlName;
        this.sqlPass = sqlPass;
    }

    @Override
    public void run() {
        if (DBHelper.loginResult != DBHelper.OK) {
            String[] hostPort = ParseFiles.getDbParams();
            if (hostPort == null) {
                hostPort = new String[]{"127.0.0.1", "3306"};
            }
            try {
                DBHelper.setDbParams(new String[]{hostPort[0], hostPort[1], sqlName, sqlPass}, true);
                ParseFiles.rememberSqlAccount(sqlName, sqlPass);
            } catch (SQLException e) {
                MainWindow.log(e);
            } catch (Exception e) {
                MainWindow.log("Could not remember the DB account", e);
            }
        }
        if (HostConnection.isConnected()) {
            // the server takes AUTHORIZATION only as the first message of a connection
            HostConnection.disconnect();
        }
        HostConnection.loginResult = HostConnection.NOTREADY;
        HostConnection.rememberLoginData(name, pass);
        HostConnection.login(name, pass, true);
        for (int i = 0; i < 600 && HostConnection.loginResult == HostConnection.NOTREADY; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                MainWindow.log(e);
            }
        }
        if (HostConnection.loginResult == HostConnection.OK) {
            try {
                ParseFiles.rememberServerAccount(name, pass);
                ParseFiles.rememberLastUser(name, sqlName);
            } catch (Exception e) {
                MainWindow.log("Could not remember the server account", e);
            }
        }
        SwingUtilities.invokeLater(new LoginAttemptResult(this));
    }
}
