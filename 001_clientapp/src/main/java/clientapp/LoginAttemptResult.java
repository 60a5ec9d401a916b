package clientapp;

class LoginAttemptResult
implements Runnable {
    final LoginAttemptThread outer;

    LoginAttemptResult(LoginAttemptThread outer) {
        this.outer = outer;
    }

    /**
     * Re-enables the enter button and shows both connection warnings. showLogin(false) runs only
     * when both DBHelper and HostConnection report OK.
     */
    @Override
    public void run() {
        this.outer.mainWindow.enterButton.setEnabled(true);
        MainWindow.showNoSqlConn(DBHelper.loginResult == DBHelper.NOCONN);
        MainWindow.showNoIrzConn(HostConnection.loginResult == HostConnection.NOCONN);
        if (DBHelper.loginResult == DBHelper.OK && HostConnection.loginResult == HostConnection.OK) {
            MainWindow.showLogin(false);
        }
    }
}
