package com.sec.malcoreobjects.cbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Every callback object comes back from its JSON as its own class, keyed by its code.
 */
public class CallbackConstantsTest {

    @Test
    public void eachObjectRoundTrips() {
        ProfileDataWriteError writeError = new ProfileDataWriteError("p", "c.json", "m");
        writeError.mProfileOutput = "/out.json";
        CallBackObject[] objects = {new ProfileDataObject("p", "c.json", "{\"dap\":\"wifi\"}"), new ProfilingCompleted("p", "c.json", "m"),
                new ProfilingStarted("p", "c.json", "m"), new ClientRegisterationError("m"), new ProfileStartError("p", "c.json", "m"),
                writeError, new ProfileAlreadyActive("p", "c.json", "m"), new ProfileCannotScheduleError("p", "c.json", "m"),
                new DataPointInitError("p", "c.json", "m")};
        for (CallBackObject object : objects) {
            CallBackObject back = CallbackConstants.getCoreObject(object.getType(), object.toJson());
            assertEquals(object.getClass(), back.getClass());
            assertEquals(object.getType(), back.getType());
            assertEquals(object.getMessage(), back.getMessage());
            assertEquals(object.getProfileName(), back.getProfileName());
            assertEquals(object.getConfiguration(), back.getConfiguration());
        }
        assertEquals("/out.json", ((ProfileDataWriteError) CallbackConstants.getCoreObject(writeError.getType(), writeError.toJson())).mProfileOutput);
        assertNull(CallbackConstants.getCoreObject(CallbackConstants.ERR_NO, "{}"));
    }
}
