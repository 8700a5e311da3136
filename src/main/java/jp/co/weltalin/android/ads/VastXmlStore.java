package jp.co.weltalin.android.ads;

/**
 * Holds the last VAST XML received.
 */
public class VastXmlStore {
    /**
     * Shared across builders: a later reply without xml still yields this value.
     */
    private String vastXml;

    public String getVastXml() {
        return vastXml;
    }

    public void setVastXml(String vastXml) {
        this.vastXml = vastXml;
    }
}
