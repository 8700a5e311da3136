/*
 * Builds readable summaries of logged data and shows them as a long Toast. The static
 * createMessage methods turn a view's link data, a click's sec, slk and pos, or an event name into
 * text. Each appends page parameters as "key = value" lines when any exist. run() then shows the
 * event name, space ID and the message given to the constructor. Link data is reduced in two
 * passes: formatLinkModule and getSlkPos group positions by section and then by link name, and
 * linkDataToDisplayFormat prints one line per section and link, with posToDisplayFormat merging
 * consecutive numbers into ranges.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ログの内容をToastで表示するクラス
 *
 */
class YSSensLogReport implements Runnable {

	Context context;
	long spaceId;
	String eventName;
	String message;

	YSSensLogReport(Context mContext, long mSpaceId, String mEventName, String mMessage) {
		context = mContext;
		spaceId = mSpaceId;
		eventName = mEventName;
		message = mMessage;
	}

	@Override
	public void run() {
		// With no context there is nothing to show the Toast on, so run() does nothing.
		if (this.context != null) {
			String msg = eventName + "ログ（SpaceID: " + spaceId + "）" + "\n" + this.message;
			Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 表示用のメッセージ（文字列）を生成
	 * @param viewData
	 * @return
	 */
	static String createMessageView(YSSensMap viewData) {
		// Both getters return an empty list or map for a missing or wrongly typed entry, so the
		// formatting below never receives null from them.
		YSSensList linkDatas = getLinkData(viewData.get("linkData"));
		HashMap<String, String> pageParams = getPageParamHashMap(viewData.get("keys"));
		String message = "リンクデータ:" + "\n";
		message = message + linkDataToDisplayFormat(linkDatas);
		String pp = pageParamToDisplayFormat(pageParams);
		// The page-parameter heading is left out entirely when there are no parameters.
		if (!pp.equals("")) {
			message = message + "ページパラメータ:" + "\n" + pp;
		}
		return message;
	}

	/**
	 * クリック時ログ用の表示メッセージ（文字列）を生成
	 * @param sec
	 * @param slk
	 * @param pos
	 * @param pageParams
	 * @return
	 */
	static String createMessageClick(String sec, String slk, String pos, HashMap<String, String> pageParams) {
		String message = sec;
		// Empty slk or pos values are dropped along with their separator; for example, sec "top",
		// slk "" and pos "2" give "top, 2".
		if (!slk.equals("")) {
			message = message + ", " + slk;
		}
		if (!pos.equals("")) {
			message = message + ", " + pos;
		}
		String pp = pageParamToDisplayFormat(pageParams);
		if (!pp.equals("")) {
			message = message + "\n" + "ページパラメータ:" + "\n" + pp;
		}
		return message;
	}


	/**
	 * イベントログ用の表示メッセージ（文字列）を生成
	 * @param eventName
	 * @param pageParams
	 * @return
	 */
	static String createMessageEvent(String eventName, HashMap<String, String> pageParams) {
		String message = "イベント名: " + eventName;
		String pp = pageParamToDisplayFormat(pageParams);
		if (!pp.equals("")) {
			message = message + "\n" + "ページパラメータ:" + "\n" + pp;
		}
		return message;
	}


	/**
	 * ページパラメータを表示形式に変換
	 * @param data
	 * @return
	 */
	static String pageParamToDisplayFormat(HashMap<String, String> data) {
		String display = "";
		if (data != null) {
			// HashMap iteration order is unspecified, so the parameter lines may come out in any
			// order; each line ends with a newline.
			for(Map.Entry<String, String> entry : data.entrySet()) {
				display = display + entry.getKey() + " = " + entry.getValue() + "\n";
			}
		}
		return display;
	}

	/**
	 * リンクデータを表示形式に変換
	 * @param linkData
	 * @return
	 */
	static String linkDataToDisplayFormat(YSSensList linkData) {
		String display = "";
		if (linkData != null) {
			// Maps each section name to a YSSensMap from link name to that link's list of
			// positions; modules that share a section name merge into one entry.
			YSSensMap secSlkPos = new YSSensMap();
			Iterator<Object> arrayIterator = linkData.iterator();
			while(arrayIterator.hasNext()){
				YSSensLogReport.formatLinkModule(arrayIterator.next(), secSlkPos);
			}
			for (Map.Entry<String, Object> secMap : secSlkPos.entrySet()) {
				String sec = secMap.getKey();
				// A section with no named links prints as a bare line; otherwise each link gives
				// one line, for example "top, menu, 1..3".
				if (secMap.getValue() instanceof YSSensMap && ((YSSensMap)secMap.getValue()).size() != 0) {
					for (Map.Entry<String, Object> slkMap : ((YSSensMap)secMap.getValue()).entrySet()) {
						String slk = slkMap.getKey();
						String pos = posToDisplayFormat(slkMap.getValue());
						if (!pos.equals("")) {
							display = display + sec + ", " + slk + ", " + pos + "\n";
						} else {
							display = display + sec + ", " + slk + "\n";
						}
					}

				} else {
					display = display + sec + "\n";
				}
			}
		}
		return display;
	}

	/**
	 * 位置情報の一覧を表示形式に変換（連続する数値は範囲にまとめる）
	 * @param posObj
	 * @return
	 */
	static String posToDisplayFormat(Object posObj) {
		// Sorts the caller's list in place: numbers first by value, so "2" comes before "10", then
		// the other entries as text.
		if (posObj != null && posObj instanceof List) {
			@SuppressWarnings("unchecked")
			List<String> posList = (ArrayList<String>)posObj;
			Collections.sort(posList, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					boolean aNumeric = YSSensCommon.isNumeric(a), bNumeric = YSSensCommon.isNumeric(b);
					if (aNumeric && bNumeric) {
						// BigInteger compares numeric strings of any length without overflow.
						return new BigInteger(a).compareTo(new BigInteger(b));
					}
					return aNumeric != bNumeric ? (aNumeric ? -1 : 1) : a.compareTo(b);
				}
			});
			String start = "";
			String end = "";
			List<String> tmp = new ArrayList<String>();
			// Walks the sorted list, keeping the current run of consecutive numbers in start and
			// end. A run is flushed as a single value or as "start..end" when it breaks, when a
			// non-numeric entry arrives, or at the end. For example, 1,2,3,5,a gives 1..3, 5 and
			// a, which are joined with ','.
			for (String p : posList) {
				if (YSSensCommon.isNumeric(p)) {
					if (start.equals("")) {
						start = p;
						end = p;
					} else {
						try {
							// If either value cannot be parsed as an int, the catch skips the
							// current entry and leaves the run unchanged.
							if (Integer.parseInt(end) + 1 == Integer.parseInt(p)) {
								end = p;
							} else {
								if (start.equals(end)) {
									tmp.add(start);
								} else {
									tmp.add(start + ".." + end);
								}
								start = p;
								end = p;
							}
						} catch (Exception e) {
							continue;
						}
					}
				} else {
					if (!start.equals("")) {
						if (start.equals(end)) {
							tmp.add(start);
						} else {
							tmp.add(start + ".." + end);
						}
						start = "";
						end = "";
					}
					tmp.add(p);
				}
			}
			if (!start.equals("")) {
				if (start.equals(end)) {
					tmp.add(start);
				} else {
					tmp.add(start + ".." + end);
				}
			}
			return YSSensCommon.join(tmp, ',');
		} else {
			// Anything other than a list yields "", which callers treat as having no position.
			return "";
		}
	}

	/**
	 * リンクデータを取得
	 * @param param
	 * @return
	 */
	static YSSensList getLinkData(Object param) {
		YSSensList linkData = new YSSensList();
		if (param != null && param instanceof YSSensList) {
			linkData = (YSSensList) param;
		}
		return linkData;
	}

	/**
	 * ページパラメータを取得
	 * @param param
	 * @return
	 */
	@SuppressWarnings("unchecked")
	static HashMap<String, String> getPageParamHashMap(Object param) {
		HashMap<String, String> pageParam = new HashMap<String, String>();
		if (param != null && param instanceof HashMap<?, ?>) {
			pageParam = (HashMap<String, String>)param;
		}
		return pageParam;
	}

	/**
	 * リンクモジュールのSLKとPOSをSEC名ごとにまとめる
	 * @param linkModuleObj
	 * @param map
	 */
	static void formatLinkModule(Object linkModuleObj, YSSensMap map) {
		if (map == null) {
			map = new YSSensMap();
		}
		if (linkModuleObj != null && linkModuleObj instanceof YSSensMap) {
			// The section name comes from "mod", either as a plain string or as a map's "name"; if
			// neither is present, modules group under the empty name.
			String sec = getSec(((YSSensMap)linkModuleObj).get("mod"));
			// The section entry is created even when the module has no links, which lets such a
			// section print on its own line.
			if (map.get(sec) == null) {
				map.put(sec, new YSSensMap());
			}
			getSlkPos(((YSSensMap)linkModuleObj).get("links"), (YSSensMap)map.get(sec));
		}
	}

	/**
	 * SLKとPOSの配列を取得
	 * @param links
	 * @param map
	 */
	static void getSlkPos(Object links, YSSensMap map) {
		if (map == null) {
			map = new YSSensMap();
		}
		if (links != null && links instanceof YSSensList && ((YSSensList)links).size() != 0) {
			Iterator<Object> arrayIterator = ((YSSensList)links).iterator();
			while(arrayIterator.hasNext()){
				Object link = arrayIterator.next();
				if (link != null && link instanceof YSSensMap) {
					String slk = YSSensLogReport.getSlk((YSSensMap)link);
					// Links without a name are ignored. A named link gets its list even with no
					// position, so it still prints, just without one. Repeated names collect all
					// their positions in one list.
					if (!slk.equals("") && map.get(slk) == null) {
						map.put(slk, new ArrayList<String>());
					}
					if (!slk.equals("")) {
						String pos = YSSensLogReport.getPos((YSSensMap)link);
						if (!pos.equals("")) {
							((List)map.get(slk)).add(pos);
						}
					}
				}
			}
		}
	}

	/**
	 * SEC名を取得
	 * @param linkSec
	 * @return
	 */
	static String getSec(Object linkSec) {
		String sec = "";
		if (linkSec instanceof String) {
			sec = linkSec.toString();
		} else if (linkSec instanceof YSSensMap && ((YSSensMap)linkSec).get("name") != null) {
			sec = ((YSSensMap)linkSec).get("name").toString();
		}
		return sec;
	}

	/**
	 * SLK名を取得
	 * @param link
	 * @return
	 */
	static String getSlk(YSSensMap link) {
		String slk = "";
		if (link != null && link.get("name") != null) {
			slk = link.get("name").toString();
		}
		return slk;
	}

	/**
	 * 位置情報を取得
	 * @param link
	 * @return
	 */
	static String getPos(YSSensMap link) {
		String pos = "";
		if (link != null) {
			Object posObj = link.get("params");
			// The position is read from params.pos and turned into text; a missing or non-map
			// params gives "".
			if (posObj != null && posObj instanceof YSSensMap && ((YSSensMap)posObj).get("pos") != null) {
				pos = ((YSSensMap)posObj).get("pos").toString();
			}
		}
		return pos;
	}

}
