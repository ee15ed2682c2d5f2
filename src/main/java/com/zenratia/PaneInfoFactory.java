/*
 * Builds, loads, saves and updates the ordered list of panes that forms the tab layout. Each
 * method fills or reads an ArrayList supplied by the caller: the default set, a JSON array of
 * per-pane JSON strings, or a search pane added for older settings revisions.
 */
package com.zenratia;

import com.zenratia.domain.PaneType;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * PaneInfo を生成するクラス
 *
 */
public class PaneInfoFactory {
	public static ArrayList<PaneInfo> getDefaultHome(ArrayList<PaneInfo> pane) {
		// Clears the list first, so earlier panes are discarded and the result order is the order
		// of the adds.
		pane.clear();
		pane.add(new PaneInfo(PaneType.FAVORITE));

		pane.add(new PaneInfo(PaneType.PROFILE));
		pane.add(new PaneInfo(PaneType.SEARCH));

		pane.add(new PaneInfo(PaneType.USER_STATUSES));
		pane.add(new PaneInfo(PaneType.HOME));
		pane.add(new PaneInfo(PaneType.NOTIFICATION));

		pane.add(new PaneInfo(PaneType.LOCAL_TIMELINE));
		pane.add(new PaneInfo(PaneType.PUBLIC_TIMELINE));

		return pane;
	}

	public static void getHomeAvailablePanes(ArrayList<PaneInfo> allPanes) {
		getDefaultHome(allPanes);

	}

	public static void loadFromJson(ArrayList<PaneInfo> paneInfo, String jsonText) {
		paneInfo.clear();
		try {
			final JSONArray jsonArray = new JSONArray(jsonText);
			for(int i=0; i<jsonArray.length(); ++i) {
				// Each array element is a JSON string parsed by PaneInfo.fromJson; a parse error
				// stops loading and keeps the panes read so far.
				paneInfo.add(PaneInfo.fromJson(jsonArray.getString(i)));
			}

		}catch(JSONException e) {
			MyLog.i(e);
		}
	}

	public static String makeJsonText(ArrayList<PaneInfo> mPages) {
		final JSONArray jsonArray = new JSONArray();
		for(PaneInfo pi : mPages) {
			// Adds each pane's JSON as a string element, the nested form that loadFromJson reads
			// back.
			jsonArray.put(pi.toJsonText());
		}
		return jsonArray.toString();
	}

	// 現在のバージョンに対応した必要な項目をタブ情報として追加する。
	public static void migrateByRevision(int prefRevision, ArrayList<PaneInfo> pages) {
		// For stored revisions below 375, appends a SEARCH pane unless the list already has one.
		if(prefRevision < 375) {
			// 検索ペインがなければ追加する
			boolean found = false;
			for(PaneInfo pi : pages) {
				if(pi.type == PaneType.SEARCH) {
					found = true;
				}
			}
			if(!found) {
				pages.add(new PaneInfo(PaneType.SEARCH));
			}
		}
	}
}
