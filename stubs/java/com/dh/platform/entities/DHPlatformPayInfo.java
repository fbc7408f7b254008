// Stand-in for the maker's SDK framework: what the game asks to buy.
package com.dh.platform.entities;

public class DHPlatformPayInfo {
    private String productId;
    private int price;
    private String sdk_memo;
    private DHPlatformGameUserInfo gameUserInfo;

    public String getProductId() { return productId; }

    public void setProductId(String productId) { this.productId = productId; }

    /** Price in fen. */
    public int getPrice() { return price; }

    public void setPrice(int price) { this.price = price; }

    public String getSdk_memo() { return sdk_memo; }

    public void setSdk_memo(String sdk_memo) { this.sdk_memo = sdk_memo; }

    public DHPlatformGameUserInfo getGameUserInfo() { return gameUserInfo; }

    public void setGameUserInfo(DHPlatformGameUserInfo gameUserInfo) { this.gameUserInfo = gameUserInfo; }
}
