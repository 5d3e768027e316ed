// Stand-in for pjsua2 (org.pjsip.pjsua2, the Java binding of the pjsip SIP stack), which is not
// served anywhere; part of the in-process SIP stand-in described in SipServerStandIn.
package org.pjsip.pjsua2;

import org.json.JSONArray;
import org.json.JSONObject;

/** A JSON object (values read by name) or array (values read in turn, names ignored). */
public class ContainerNode {
    private final JSONObject object;
    private final JSONArray array;
    private int next;

    ContainerNode(JSONObject object) { this.object = object; this.array = null; }

    ContainerNode(JSONArray array) { this.object = null; this.array = array; }

    private Object read(String name) throws Exception {
        if (array == null) return object.get(name);
        if (next >= array.length()) throw new Exception("No unread element in array for " + name);
        return array.get(next++);
    }

    public boolean hasUnread() { return array != null && next < array.length(); }

    public ContainerNode readContainer(String name) throws Exception { return new ContainerNode((JSONObject) read(name)); }

    public ContainerNode readArray(String name) throws Exception { return new ContainerNode((JSONArray) read(name)); }

    public String readString(String name) throws Exception { return read(name).toString(); }

    public int readInt(String name) throws Exception { return ((Number) read(name)).intValue(); }

    public boolean readBool(String name) throws Exception { return (Boolean) read(name); }
}
