package clientapp;

class MainWindow$152$1
extends Thread {
    final MainWindow$152 outer;

    MainWindow$152$1(MainWindow$152 outer) {
        super();
        this.outer = outer;
    }

    /**
     * Clears allowUpdateTimeColumnFlag after two seconds. An interrupt ends the wait early, but
     * the flag is still cleared.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(2000);
        }
        catch (InterruptedException e) {
            MainWindow.log(e);
        }
        MainWindow.allowUpdateTimeColumnFlag = false;
    }
}
