/*
 * Holds a static table of store links keyed by lowercase country code, each link carrying a
 * display name from RegionUtils. getShoppingLinks fills the table on its first call, and
 * getShoppingLink looks a code up with a fallback to the global entry.
 */
package com.briralin.camera.ui.setting.update;

import java.util.HashMap;

public class ShoppingLinks {
    /**
     * Public and mutable, so any caller adding an entry makes getShoppingLinks treat the table as
     * filled and skip its defaults.
     */
    public static HashMap<String, ShoppingLink> shoppingLinks = new HashMap<>();

    /**
     * Filling is skipped once the map holds anything.
     */
    public static HashMap<String, ShoppingLink> getShoppingLinks(){
        if (!shoppingLinks.isEmpty()) {
            return shoppingLinks;
        }
        shoppingLinks.put("cn", new ShoppingLink("cn", "http://www.store-cn.example/shopping"));
        shoppingLinks.put("us", new ShoppingLink("us", "http://www.store-us.example/Amazon/index.html"));
        shoppingLinks.put("pl", new ShoppingLink("pl", "https://store-pl.example/sklep"));
        shoppingLinks.put("global", new ShoppingLink("global", "https://www.amazon.com/s/ref=as_li_ss_tl?marketplaceID=ATVPDKIKX0DER&me=YOUR_MERCHANT_ID&merchant=YOUR_MERCHANT_ID&redirect=true&linkCode=ll2&tag=YOUR_ASSOCIATE_TAG&linkId=YOUR_LINK_ID"));
        return shoppingLinks;
    }

    /**
     * Reads the map without filling it: before getShoppingLinks has run, every code falls through
     * to a new global link. A code such as US is lowercased to us; a null code throws
     * NullPointerException from toLowerCase.
     */
    public static ShoppingLink getShoppingLink(String countryCode) {
        ShoppingLink shoppingLink = shoppingLinks.get(countryCode.toLowerCase());
        if (shoppingLink == null) {
            shoppingLink = shoppingLinks.get("global");
        }
        if (shoppingLink == null) {
            shoppingLink = new ShoppingLink("global", "https://www.amazon.com/s/ref=as_li_ss_tl?marketplaceID=ATVPDKIKX0DER&me=YOUR_MERCHANT_ID&merchant=YOUR_MERCHANT_ID&redirect=true&linkCode=ll2&tag=YOUR_ASSOCIATE_TAG&linkId=YOUR_LINK_ID");
        }
        return shoppingLink;
    }

    public static class ShoppingLink {
        public String countryName;
        public String countryCode;
        public String url;

        public ShoppingLink(String countryCode, String url) {
            this.countryCode = countryCode;
            // The name lookup ignores case, so cn gives the China name and global gives Global.
            this.countryName = RegionUtils.getCountryName(countryCode);
            this.url = url;
        }
    }
}
