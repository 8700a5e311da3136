/*
 * Provides a public ArrayList of arbitrary objects with the three usual constructors;
 * YSSensLinkModuleCreator uses one as the list stored under "links".
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;
import java.util.Collection;

public class YSSensList extends ArrayList<Object> {
    /**
     * 初期容量を指定する場合
     * @param capacity
     */
    public YSSensList(int capacity) {
        super(capacity);
    }

    /**
     * デフォルトコンストラクタ。
     * デフォルトの容量で作られる。
     */
    public YSSensList() {
        super();
    }

    /**
     * 指定したコレクションの要素で初期化する
     * @param collection
     */
    public YSSensList(Collection<? extends Object> collection) {
        super(collection);
    }
}
