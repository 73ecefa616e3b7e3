// Stand-in for Apache HttpCore's AbstractHttpMessage (shrunk name).
package org.apache.a.h;

public abstract class a_2 {

    /** The headers. */
    protected q a;
    /** The parameters. */
    protected org.apache.a.i.d b;

    protected a_2() {
        this.a = new q();
    }

    /** getParams. */
    public org.apache.a.i.d g() {
        return b;
    }
}
