/*
 * Immutable wrapper: the Uri is fixed when it is built.
 */
package com.pelsatro.goddess.live.player;

import android.net.Uri;

/**
 * The address of the media being played.
 */
public class MediaUri {

    private final Uri uri;

    public MediaUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
