// Stand-in for the Tencent location SDK (not served; called under its shortened names): a place.
package com.tencent.b.a;

public class i {
    private String name, address;
    private double latitude, longitude;

    /** name */
    public String a() {
        return name;
    }

    /** address */
    public String b() {
        return address;
    }

    /** latitude */
    public double e() {
        return latitude;
    }

    /** longitude */
    public double f() {
        return longitude;
    }
}
