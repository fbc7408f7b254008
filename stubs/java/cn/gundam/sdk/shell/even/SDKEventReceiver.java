// Stand-in for the UC channel SDK: the base of an event receiver; its @Subscribe methods get events.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
