package service;

import static org.junit.Assert.*;

import clientapp.PlaceholderLanguage;

import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/** Service-port messages: what the client reads back, and the header of a firmware update. */
public class ServiceMessageTest {

    /** Only service messages (and a foreign login) are read; another serialized class is refused. */
    @Test
    public void onlyMessagesAreRead() throws Exception {
        PlaceholderLanguage.init();
        ServiceMessage sm = ServiceMessage.deserialize(new ServiceMessage(ServiceMessageType.ACCESS, 1, "1".getBytes()).serialize());
        assertEquals(ServiceMessageType.ACCESS, sm.getType());
        byte[] qa = "qa{login=a;pass=b}".getBytes(StandardCharsets.UTF_8);
        assertEquals(ServiceMessageType.FOREIGNAUTH, ServiceMessage.deserialize(qa).getType());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(new Date());
        }
        assertThrows(InvalidClassException.class, () -> ServiceMessage.deserialize(os.toByteArray()));
    }

    /** The declared header length is its byte count, also for a non-ASCII service password. */
    @Test
    public void firmwareHeaderLengthInBytes() {
        ServiceMessage sm = ServiceMessage.getFirmwareUpdate(new String[]{"imei1"}, new String[]{"пароль"}, new byte[]{1, 2, 3});
        assertEquals("imei1=пароль;@@@", new String(sm.getData(), 0, sm.getLength()));
        assertEquals(sm.getLength() + 3, sm.getData().length);
    }
}
