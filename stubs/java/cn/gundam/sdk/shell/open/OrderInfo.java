// Stand-in for the UC channel SDK: the order a payment event carries.
package cn.gundam.sdk.shell.open;

public class OrderInfo {
    private final String orderId;

    public OrderInfo(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
