// Stand-in for Gson's TypeToken (shrunk name): subclass it to capture a generic type.
package com.google.b.c;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class a_2<T> {

    private final Type type;

    protected a_2() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** The captured type. */
    public final Type b() {
        return type;
    }
}
