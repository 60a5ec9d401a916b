package clientapp;

class LoginAttemptResult
implements Runnable {
    final LoginAttemptThread outer;

    LoginAttemptResult(LoginAttemptThread outer) {
        this.outer = outer;
    }

    /**
     * Re-enables the enter button and shows both connection warnings. showLogin(false) runs only
     * when DBHelper reports 1 and HostConnection reports 3.
     */
    @Override
    public void run() {
        this.outer.mainWindow.enterButton.setEnabled(true);
        MainWindow.showNoSqlConn(DBHelper.loginResult == 0);
        MainWindow.showNoIrzConn(HostConnection.loginResult == 0);
        if (DBHelper.loginResult == 1 && HostConnection.loginResult == 3) {
            MainWindow.showLogin(false);
        }
    }
}
