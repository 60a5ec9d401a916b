/*
 * Thread that sleeps two seconds and then clears MainWindow.allowUpdateTimeColumnFlag. An
 * interrupt is logged, and the flag is still cleared.
 */
package clientapp;

class IndicationTickEnd
extends Thread {
    final IndicationTick outer;

    IndicationTickEnd(IndicationTick outer) {
        super();
        this.outer = outer;
    }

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
