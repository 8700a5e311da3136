/*
 * Keeps insertion order, so the report lists sections and links in the order they were added. Each
 * constructor only passes its arguments to the matching LinkedHashMap constructor.
 */
package jp.co.weltalin.android.yssens;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @~japanese ULTの情報を入れるためのクラス<br>
 * LinkedHashMapクラスを拡張して作成された<br>
 * キーと値は「put」メソッドを使用して登録
 */
public class YSSensMap extends LinkedHashMap<String, Object> {

    public YSSensMap() {
    	super();
    }
    public YSSensMap(int capacity) {
    	super(capacity);
    }
    public YSSensMap(Map<? extends String, ? extends Object> map) {
    	super(map);
    }
    public YSSensMap(int capacity, float loadFactor) {
    	super(capacity, loadFactor);
    }

}
