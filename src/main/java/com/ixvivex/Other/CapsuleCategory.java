/*
 * Holds a single mutable category name behind a getter and a setter.
 */
package com.ixvivex.Other;

public class CapsuleCategory
{
    private String Name;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
