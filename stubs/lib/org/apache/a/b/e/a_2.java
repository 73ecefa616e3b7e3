// Stand-in for Apache HttpClient's CloneUtils (shrunk name).
package org.apache.a.b.e;

import java.lang.reflect.InvocationTargetException;

public class a_2 {

    /** A clone of obj made by its public clone(); null stays null. */
    public static Object a(Object obj) throws CloneNotSupportedException {
        if (obj == null) {
            return null;
        }
        if (!(obj instanceof Cloneable)) {
            throw new CloneNotSupportedException();
        }
        try {
            return obj.getClass().getMethod("clone").invoke(obj);
        } catch (NoSuchMethodException | IllegalAccessException ex) {
            throw new CloneNotSupportedException(ex.toString());
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof CloneNotSupportedException) {
                throw (CloneNotSupportedException) cause;
            }
            throw new CloneNotSupportedException(String.valueOf(cause));
        }
    }
}
