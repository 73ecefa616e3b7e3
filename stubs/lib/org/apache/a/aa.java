// Stand-in for Apache HttpCore's ProtocolVersion (shrunk name).
package org.apache.a;

public class aa {

    private final String protocol;
    private final int major;
    private final int minor;

    public aa(String protocol, int major, int minor) {
        this.protocol = protocol;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return protocol + "/" + major + "." + minor;
    }
}
