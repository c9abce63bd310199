// Stand-in for blaze3d's Blaze3D: opening a link records it instead of starting a browser.
package com.mojang.blaze3d;

import java.net.URI;

public final class Blaze3D {
    private static volatile URI lastOpenedUri;

    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        lastOpenedUri = uri;
    }

    public static URI lastOpenedUri() {
        return lastOpenedUri;
    }
}
