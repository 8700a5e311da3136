/*
 * Builds one YSSensLinkModule. setMod stores the section name under "m" and optional params under
 * "ylk". Each addLinks call adds one module holding the link name under "slk" plus the given
 * params as strings, and get stores that list under "l". The setters return false and change
 * nothing when the name is null or empty.
 */
package jp.co.weltalin.android.yssens;

import java.util.HashMap;
import java.util.Map;

/**
 * リンクモジュール生成クラス
 */
class YSSensLinkModuleCreatorInternal {

    YSSensLinkModule linkData = new YSSensLinkModule();
    YSSensLinkData links = new YSSensLinkData();

    public boolean setMod(String sec) {
        return setInternalMod(sec, null);
    }

    public boolean setMod(String sec, YSSensPageParams p) {
        return setInternalMod(sec, p);
    }
    
    public boolean addLinks(String slk, YSSensPageParams p) {
        return addInternalLinks(slk, p);
    }
    
    /**
     * link_dataオブジェクトを生成。
     * @return
     */
    public YSSensLinkModule get() {
        linkData.putInternal("l", links);
        return linkData;
    }

    /**
     * modセクションをセットする
     * 
     * @param sec セクション名
     * @param p ページパラメータ
     * @return boolean 設定に成功した場合はtrue
     */
    private boolean setInternalMod(String sec, YSSensPageParams p) {
        boolean ret = false;
        if (YSSensCommon.isNotEmpty(sec)) {
            if (p != null) {
                // A null p leaves any earlier "ylk" value in place.
                linkData.put("ylk", p);
            }
            linkData.putInternal("m", sec);
            ret = true;
        }
        return ret;
    }

    /**
     * linkセクションを追加する。リンク名はslkとしてセットする
     * 
     * @param l
     * @param p
     * @return boolean 設定に成功した場合はtrue
     */
    private boolean addInternalLinks(String l, YSSensPageParams p) {
        boolean ret = false;
        if (YSSensCommon.isNotEmpty(l)) {

            // Copying into a fresh container keeps "slk" out of the caller's params, and "slk"
            // overrides a same-named key from p: params {a: 1} with "top" give {a: "1", slk:
            // "top"}.
            YSSensPageParams pp = new YSSensPageParams();
            if (p != null) {
                pp.putAll(p.get());
            }
            pp.putInternal("slk", l);
            YSSensLinkModule ld = new YSSensLinkModule();
            ld.putAll(convertPageParamToHashMap(pp));
            
            links.add(ld);
            ret = true;
        }
        return ret;
    }

    /**
     * ページパラメータを値が文字列のHashMapに変換する
     * @param pageParams
     * @return
     */
    private HashMap<String, String> convertPageParamToHashMap(YSSensPageParams pageParams) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, Object> item : pageParams.entrySet()) {
            // Every value must be non-null, since toString is called on it.
            map.put(item.getKey(), item.getValue().toString());
        }
        return map;
    }
}
