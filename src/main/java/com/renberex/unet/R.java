package com.renberex.unet;

public final class R {
    private R() {}
}
