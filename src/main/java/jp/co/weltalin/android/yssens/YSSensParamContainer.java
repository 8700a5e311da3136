package jp.co.weltalin.android.yssens;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * パラメータを保持するコンテナの基底クラスです。<br>
 */
abstract class YSSensParamContainer {

	private static final long serialVersionUID = 6162196139733631456L;
	/**
	 * Backing store; ConcurrentHashMap rejects null keys and values, which is why every put checks
	 * for them first.
	 */
	private ConcurrentHashMap<String, Object> pc = new ConcurrentHashMap<String, Object>();

    /**
     * Constructor to initialize it.
     */
    public YSSensParamContainer() {
    }

    /**
     * Create a JSON string from the container.
     * @return JSON string
     */
    public String toJSON() {
        return this.toJSONObject().toString();
    }

    /**
     * To put values into the container to INSERT.
     * Note: if the User Layer Tag(ULT) key is invalid or value is empty, it will not be added to the container.
     * @param key your key string
     * @param value your value string
     * @return <code>null</code> if the valid key or value was not provided
     */
    public Object put(String key, String value) {
    	// String values go through the ULT key check; Object values from put(String, Object) skip
    	// it.
    	return putInternal(key, value);
    }

    /**
     * To put values into the container to INSERT.
     * Note: if the User Layer Tag(ULT) key is invalid or value is empty, it will not be added to the container.
     * @param key your key string
     * @param value your value long
     * @return <code>null</code> if the valid key or value was not provided
     */
    public Object put(String key, long value) {
    	return putInternal(key, Long.toString(value));
    }

    /**
     * To put values into the container to INSERT.
     * Note: if the key or value is empty, it will not be added to the container.
     * @param key your key string
     * @param value your value object
     * @return <code>null</code> if the valid key or value was not provided
     */
    public Object put(String key, Object value) {
        return _put(key, value);
    }

    /*
     * ULTデータ用のput系メソッドの実装
     * 内部プライマリーメソッドからの呼び出し
     */
	protected Object putInternal(String key, Object value) {
        /**
         * checking the key is valid ULT key
         */
        if (!YSSensULTUtil.isValidUltKey(key)) {
            // An invalid key is refused without any log, unlike an invalid value.
            return null;
        }
        // Values whose toString() is empty are refused too, not only null; the return value is
        // null whenever nothing was stored.
        if (! isValidValue(value)) {
        	String logMessage = "キー " + key + " のULTデータがnullまたは空文字列";
			YSSensCommon.logE(YSSensCommon.logType.USAGE, YSSensCommon.logContext.PRMCONTEXT, logMessage);
			// 不正なULTデータを取り除く
			value = null;
        } else {
        	this.pc.put(key, value);
        }
        return value;
	}

    /*
     * ULTデータ用のput系メソッドの実装
     */
	Object _put(String key, Object value) {
        if (! isValidValue(value)) {
        	String logMessage = "キー " + key + " のULTデータがnullまたは空文字列";
			YSSensCommon.logE(YSSensCommon.logType.USAGE, YSSensCommon.logContext.PRMCONTEXT, logMessage);
			// 不正なULTデータを取り除く
			value = null;
        } else {
        	// An empty key would be stored as the key "", so it is refused and null is returned.
        	if (YSSensCommon.isNotEmpty(key)) {
        		this.pc.put(key, value);
			} else {
				value = null;
			}
        }
        return value;
	}

    /**
     * Puts every key of a JSON object string into this container, as fromJSON of each container
     * does; a string that is not a JSON object, such as the "" stored for an empty part, leaves
     * it empty.
     * @return this container
     */
    @SuppressWarnings("unchecked")
    <T extends YSSensParamContainer> T putJSON(final String s) {
        try {
            JSONObject o = new JSONObject(s);
            for (Iterator<String> iterator = o.keys(); iterator.hasNext();) {
                String key = iterator.next();
                this.put(key, o.get(key));
            }
        }
        catch (Exception ex) {}
        return (T) this;
    }

    /**
     * Retrieve the information contained in the class.
     * @return the object of specified key
     */
    public Object getByKey(String key) {
        // A null key is never passed to the map, since ConcurrentHashMap.get throws on null.
        return (YSSensCommon.isNotEmpty(key) && this.pc.containsKey(key)) ? this.pc.get(key) : null;
    }


	/**
	 * Returns the live map, not a copy, so changes through it affect this container.
	 */
	protected ConcurrentHashMap<String, Object> get() {
		return this.pc;
	}

    /**
     * Get this objects JSONObject.
     * @return JSONObject
     */
    public JSONObject toJSONObject() {
        return this.toJSONObject(this.pc);
    }

    /**
     * Create a JSONObject for this object.<br>
     * @return JSONObject
     */
    protected JSONObject toJSONObject(Object value) {
        JSONObject jsonObj = new JSONObject();

        // 本メソッドの対象となるのは、ULTデータを保持するように
        // なっているYSSensParamContainer、そしてYSSensParamContainer
        // と同じフィールド変数を持ったコンテナクラスになる。
        // ULTデータを保持するコンテナは、フィールド変数として
        // pc(ConcurrentHashMap<String, Object>)を持っている。
        if (value instanceof JSONObject) {
        	jsonObj = (JSONObject)value;

        } else {
            try {
            	Map<String,Object> val = null;

				// YSSensPageParams, YSSensLinkModule, YSSensClickInfo の場合は
				// get() で保持しているpcを取り出す
				if (value instanceof YSSensPageParams ||
						value instanceof YSSensLinkModule ||
						value instanceof YSSensClickInfo) {
					val = ((YSSensParamContainer)value).get();
				} else if (value instanceof ConcurrentHashMap) {
					val = (Map<String,Object>)value;
				} else if (value instanceof LinkedHashMap) {
					val = (Map<String,Object>)value;
				}

	            if (val != null) {
	                for (Map.Entry<String, Object> entry : val.entrySet()) {
	                    // The value is fetched again by key rather than from the entry; for a map
	                    // changed at the same time it may differ from entry.getValue().
	                    Object valueObject = val.get(entry.getKey());

	                    if (valueObject instanceof String) {
	                        jsonObj.put(entry.getKey(), valueObject.toString());
	                    } else if (valueObject instanceof YSSensLinkData) {
	                        // Link data becomes a JSON array; nested containers recurse into their
	                        // own pc.
	                        jsonObj.put(entry.getKey(), ((YSSensLinkData) valueObject).toJSONArray());
	                    } else if (valueObject instanceof YSSensParamContainer) {
	                        jsonObj.put(entry.getKey(), toJSONObject(valueObject));
	                    } else {
	                        jsonObj.put(entry.getKey(), valueObject);
	                    }
	                }
	            }
            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSON error the partly built object is thrown away and an empty one is
                // returned.
                jsonObj = new JSONObject();
            }
        }
        return jsonObj;
    }


    /**
     * Clear all the values of this container.
     */
    public void clear() {
        this.pc.clear();
    }
    
    /**
     * 有効な値であるか判断する
     * @param value
     * @return
     */
    public boolean isValidValue(Object value) {
        // Emptiness is judged on toString(), so a long 0 is valid but an empty string is not.
        return (value != null) ? YSSensCommon.isNotEmpty(value.toString()) : false;
    }

    protected int size() {
		return this.pc.size();
	}
    protected void putAll(HashMap<String, String> param) {
		for (Map.Entry<String, String> entry : param.entrySet()) {
			// A key without a value is left out, which the backing map could not hold.
			if (entry.getValue() != null) {
				this.pc.put(entry.getKey(), entry.getValue());
			}
		}
	}
    protected void putAll(ConcurrentHashMap<String, Object> param) {
		this.pc.putAll(param);
	}
    protected Set<Map.Entry<String, Object>> entrySet() {
		return this.pc.entrySet();
	}
    
    public String toString() {
    	return this.pc.toString();
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash depends only on the keys and the text of the values, so the containers that equals
        // takes as equal by their text (a Long and the same number as a string) hash alike.
        int entries = 0;
        for (Map.Entry<String, Object> entry : pc.entrySet()) {
            entries += entry.getKey().hashCode() ^ entry.getValue().toString().hashCode();
        }
        result = prime * result + entries;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so containers of different subclasses with equal contents are not
        // equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        YSSensParamContainer other = (YSSensParamContainer) obj;
        if (pc == null) {
            if (other.pc != null) {
                return false;
            }
        } else if (!pc.equals(other.pc)) {
            // When the maps differ, equal toString() output still counts as equal.
            if (!toString().equals(other.toString())) {
                return false;
            }
        }
        return true;
    }

}
