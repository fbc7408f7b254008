// Stand-in for the maker's SDK framework: the order the game server makes.
package com.dh.platform.entities;

public class DHPlatformOrderResult {
    private final String dh_order;
    private final String notify_url;
    private final int price;
    private final String sig;

    public DHPlatformOrderResult(String dh_order, String notify_url, int price, String sig) {
        this.dh_order = dh_order;
        this.notify_url = notify_url;
        this.price = price;
        this.sig = sig;
    }

    public String getDh_order() { return dh_order; }

    public String getNotify_url() { return notify_url; }

    /** Price in fen. */
    public int getPrice() { return price; }

    public String getSig() { return sig; }
}
