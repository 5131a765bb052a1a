// Stand-in for the Tencent location SDK (not served; called under its shortened names): a location
// with the places around it (none known to this stand-in) and its administrative areas (unknown: "").
package com.tencent.b.a;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class c {
    private final Location location;

    c(Location location) {
        this.location = location;
    }

    /** latitude */
    public double b() {
        return location.getLatitude();
    }

    /** longitude */
    public double c() {
        return location.getLongitude();
    }

    /** name */
    public String g() {
        return String.format(java.util.Locale.US, "%.5f, %.5f", b(), c());
    }

    /** places around */
    public List<i> m() {
        return new ArrayList<i>();
    }

    // administrative areas: village, town, street, district, city, province, nation
    public String l() {
        return "";
    }

    public String k() {
        return "";
    }

    public String j() {
        return "";
    }

    public String i() {
        return "";
    }

    public String h() {
        return "";
    }

    public String f() {
        return "";
    }

    public String e() {
        return "";
    }
}
