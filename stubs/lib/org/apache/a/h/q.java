// Stand-in for Apache HttpCore's HeaderGroup (shrunk name).
package org.apache.a.h;

public class q implements Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
