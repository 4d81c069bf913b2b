/*
 * Declares three constants, BASE64, URI and DATAURL, with no fields or behaviour.
 */
package camera;

public enum ImageEncoding {
    BASE64,
    URI,
    DATAURL;

    private ImageEncoding() {}
}
