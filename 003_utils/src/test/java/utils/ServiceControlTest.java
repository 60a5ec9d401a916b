package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;

import gui.TrayWd;

/** T7 through the sc stand-in on PATH: start runs the server in 002_channelserver/, stop ends it. */
public class ServiceControlTest {

    @Test
    public void startAndStop() throws Exception {
        Assume.assumeTrue(new File(TrayWd.REPO.toFile(), "002_channelserver/target/channelserver.jar").exists());
        boolean wasRunning = ServiceControl.isRunning();
        ServiceControl.start();
        assertTrue(ServiceControl.isRunning());
        ServiceControl.stop();
        for (int i = 0; i < 100 && ServiceControl.isRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(ServiceControl.isRunning());
        if (wasRunning) {
            ServiceControl.start();
        }
    }
}
