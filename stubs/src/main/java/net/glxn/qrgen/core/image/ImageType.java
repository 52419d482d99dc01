// Stand-in for QRGen's ImageType: the image format a QR code is written in.
package net.glxn.qrgen.core.image;

/** Image formats of QR code output. */
public enum ImageType {
    /**
     * This stub has only JPG, while QRGen also offers PNG, GIF and BMP.
     */
    JPG
}
