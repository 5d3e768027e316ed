// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/** A pjsua2 settings file in JSON, read through ContainerNode. */
public class JsonDocument {
    private JSONObject root = new JSONObject();

    public void loadFile(String filename) throws Exception {
        root = new JSONObject(new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8));
    }

    public ContainerNode getRootContainer() {
        return new ContainerNode(root);
    }

    public void delete() {
        root = new JSONObject();
    }
}
