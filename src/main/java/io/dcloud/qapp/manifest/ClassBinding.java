/*
 * A serializable pair of a Class and a name, both held in public fields.
 */
package io.dcloud.qapp.manifest;

import java.io.Serializable;

public class ClassBinding implements Serializable {
    public Class type;
    public String name;

    public ClassBinding(Class type, String name) {
        this.type = type;
        this.name = name;
    }
}
