/*
 * Shows saved drafts, each a JSON object, as two-line list rows. The first line is the body
 * flattened to one line, tinted green when the draft was auto-saved. The second line is the save
 * date followed by a marker for the highest photo slot used and an auto-save tag. The list given
 * to the constructor is also handed to ArrayAdapter, so getView reads rows straight from mItems.
 */
package com.zenratia.ui.compose;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenratia.R;
import com.zenratia.ThemeColor;
import com.zenratia.util.TPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DraftAdapter extends ArrayAdapter<JSONObject> {

	public final ArrayList<JSONObject> mItems;
	public final LayoutInflater mInflater;
	public Activity mActivity;

	public DraftAdapter(Activity activity, ArrayList<JSONObject> items, LayoutInflater inflater) {
		super(activity, R.layout.my_simple_list_item_2, items);
		this.mActivity = activity;
		this.mItems = items;
		this.mInflater = inflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; a new one is inflated without a parent.
		if(convertView == null){
			// レイアウトXMLから作成
			convertView = mInflater.inflate(R.layout.my_simple_list_item_2, null);
		}
		final JSONObject item = mItems.get(position);

		// A draft without "body" shows an empty first line.
		String title = item.optString("body", "");

		// 改行を除去する
		title = Pattern.compile("[\r\n]", Pattern.DOTALL).matcher(title).replaceAll("");

		final TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
		textView.setText(title);

		// 文字色を変更する
		textView.setTextColor(item.optBoolean("auto_save", false)
				? 0xff009944
				: ThemeColor.bodyTextColor);

		// A missing "saved_at" falls back to 0, the epoch.
		Date date = new Date(item.optLong("saved_at", 0));

        // 写真アリ表示を追加する
        CharSequence timeText = TPUtil.myFormatDateText(mActivity, date).toString();
        // Only the highest filled slot is marked: slots 1 and 3 present give "[photo3]"; the
        // unnumbered "attached_filename" key counts as a single photo.
        if(item.optString("attached_filename4", null) != null) {
                timeText = timeText+" [photo4]";
        } else if(item.optString("attached_filename3", null) != null) {
                timeText = timeText+" [photo3]";
        } else if(item.optString("attached_filename2", null) != null) {
                timeText = timeText+" [photo2]";
        } else if(item.optString("attached_filename1", null) != null
                || item.optString("attached_filename", null) != null) {
                timeText = timeText+" [photo]";
        }

        // auto save
        if (item.optBoolean("auto_save", false)) {
            // The tag follows any photo marker, for example "<date> [photo2] [auto save]".
            timeText = timeText+" [auto save]";
        }

        final TextView text2 = (TextView)convertView.findViewById(android.R.id.text2);
        text2.setText(timeText);

		return convertView;
	}

}
