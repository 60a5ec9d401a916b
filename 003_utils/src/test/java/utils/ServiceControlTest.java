package utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;

import gui.TrayWorkingFolder;

/** Service control through the sc stand-in on PATH: start runs the server in 002_channelserver/, stop ends it. */
public class ServiceControlTest {

    /** Output that comes later than a moment after the start is read all the same. */
    @Test
    public void slowOutputIsRead() throws Exception {
        File script = new File("slow-sc.sh");
        java.nio.file.Files.write(script.toPath(), "#!/bin/sh\nsleep 1\necho RUNNING\n".getBytes());
        script.setExecutable(true);
        java.lang.reflect.Method execute = ServiceControl.class.getDeclaredMethod("execute", String.class);
        execute.setAccessible(true);
        assertTrue(((String) execute.invoke(null, script.getAbsolutePath())).contains("RUNNING"));
    }

    @Test
    public void startAndStop() throws Exception {
        Assume.assumeTrue(new File(TrayWorkingFolder.REPO.toFile(), "002_channelserver/target/channelserver.jar").exists());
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
