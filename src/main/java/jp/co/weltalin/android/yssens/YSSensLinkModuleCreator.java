/*
 * Builds, through chained calls, a map describing one link module. setSec stores the section under
 * "mod", either as a plain name or as {"name", "params"}, and each addLinks call appends a
 * {"name", optional "params"} map to a list. get then stores that list under "links" and returns
 * the builder's own map. Calls with a null or empty name change nothing.
 */
package jp.co.weltalin.android.yssens;

/**
 * リンクモジュールを作成するメソッドを提供する
 *
 */
public class YSSensLinkModuleCreator {

    private YSSensMap yssensMap = new YSSensMap();
    private YSSensList yssensList = new YSSensList();

    public YSSensLinkModuleCreator() {
    } 
    
    public YSSensLinkModuleCreator(final String mod) {
        setSec(mod);
    } 
    
    public YSSensLinkModuleCreator(final String mod, final YSSensMap mod_params) {
        setSec(mod, mod_params);
    } 
    
    /**
     * A later setSec call replaces the earlier "mod" value.
     */
    public YSSensLinkModuleCreator setSec(final String mod) {
        if (mod != null && !mod.equals("")) {
            yssensMap.put("mod", mod);
        }
        return this;
    }
    
    public YSSensLinkModuleCreator setSec(final String mod, final YSSensMap mod_params) {
        if (mod != null && !mod.equals("")) {
            //mod_params = null, 値あり
            if (mod_params == null) {
                yssensMap.put("mod", mod);
            } else {
            	// With params, the section becomes {"name": mod, "params": mod_params}; with null
            	// params, it stays a plain string.
            	YSSensMap rawmod = new YSSensMap();
            	rawmod.put("name", mod);
            	rawmod.put("params", mod_params);
                yssensMap.put("mod", rawmod);
            }
        }
        return this;
    }
    
    /**
     * hidden抽出用: リンクを追加する。
     * 作成するJSONはこの形
     * {"mod":{"name":"mod1","params":{"pos1":"sec1","pos2":"sec2"}},"links":[{"name":"nplan","params":{"pos1":"link1","pos2":"link2"}]}
     * @param links_params
     * @return
     */
    public YSSensLinkModuleCreator addLinks (final String links_name, final YSSensMap links_params) {
        if (links_name != null && !links_name.equals("")) {
            YSSensMap tempMap = new YSSensMap();
            tempMap.put("name", links_name);
            // linksの情報がある場合のみ、作成 (a copy, so a map that the caller reuses for the next
            // link does not change this one)
            if (links_params != null) {
                tempMap.put("params", new YSSensMap(links_params));
            }
            yssensList.add(tempMap);
        }
        return this;
    }
    
    /**
     * リストリンクのみを追加する。
     * 作成するJSONはこの形
     * {"mod":"mod1","links":[{"name":"link1"},{"name":"link2"}]}
     * @param links_name
     * @return
     */
    public YSSensLinkModuleCreator addLinks (final String links_name) {
        if (links_name != null && !links_name.equals("")) {
            YSSensMap tempMap = new YSSensMap();
            tempMap.put("name", links_name);
            yssensList.add(tempMap);
        }
        return this;
    }
    
	public YSSensLinkModuleCreator addLinks(String links_name, String pos) {
		if (YSSensCommon.isNotEmpty(links_name)) {
            YSSensMap tempMap = new YSSensMap();
            tempMap.put("name", links_name);
            //pos要素がある場合だけparam要素追加
            if (YSSensCommon.isNotEmpty(pos)) {
            	YSSensMap params = new YSSensMap();
            	// A "params" map exists only when pos is non-empty: ("link1", "2") gives
            	// {"name":"link1","params":{"pos":"2"}}, and ("link1", "") gives {"name":"link1"}.
            	params.put("pos", pos);
            	tempMap.put("params", params);
            }
            yssensList.add(tempMap);
        }
        return this;
	}
    
    public YSSensLinkModuleCreator addLinks (final String links_name, final String pos, final YSSensMap links_params) {
        if (YSSensCommon.isNotEmpty(links_name)) {
            YSSensMap tempMap = new YSSensMap();
            tempMap.put("name", links_name);
            // A copy of the caller's map takes pos, so links that share one map keep their own.
            YSSensMap params = (links_params == null) ? new YSSensMap(): new YSSensMap(links_params);
        	//pos要素がある場合はリンクパラメータに追加する
            if (YSSensCommon.isNotEmpty(pos)) {
            	// pos overrides any "pos" already in the copy, so params {"pos":"a","k":"v"} with
            	// pos "3" give {"pos":"3","k":"v"}. Unlike the two-argument form, this one stores
            	// "params" even when the map ends up empty.
            	params.put("pos", pos);
            }
            tempMap.put("params", params);
            yssensList.add(tempMap);
        }
        return this;
    }

    public YSSensMap get() {
        // Each call puts the current list under "links" again, so links added after an earlier get
        // are included in the next result.
        yssensMap.put("links", yssensList);
        return yssensMap;
    }
    
}
