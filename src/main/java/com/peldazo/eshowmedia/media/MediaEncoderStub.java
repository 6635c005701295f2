/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.peldazo.eshowmedia.media;

class MediaEncoderStub {
}
