/*
 * Receives notice when a listened interface type gains or loses its network.
 */
package com.renberex.unet;

public interface IUNetHandler {
    void onChanged(int interfaceType, boolean available);
}
