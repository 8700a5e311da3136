package jp.co.weltalin.android.ads;

/**
 * Turns an ad server response into an AdResponse.
 */
public interface AdResponseProvider {
    /**
     * Called before buildResponse.
     */
    void parseXml();

    AdResponse buildResponse();
}
