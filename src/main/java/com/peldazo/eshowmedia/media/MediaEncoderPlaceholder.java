package com.peldazo.eshowmedia.media;

/**
 * Declares no members and holds no state or behaviour.
 */
class MediaEncoderPlaceholder {
}
