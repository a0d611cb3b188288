/*
 * Adds an alphabet side index to a contact list screen. getIndexedLists inserts a header entry
 * before each letter group and records in dealList and strArr where each group starts and its
 * letter; getDisplayListOnChange turns strArr into labels in the R.id.sideIndex layout and
 * installs a touch listener there. Touches, and scroll gestures fed to mGestureDetector, store the
 * finger position in sideIndexX/sideIndexY, and displayListItem maps the vertical position to a
 * group and selects its header row. The list view and selected-index view must be set through
 * their setters before touches arrive.
 */
package com.synozo.android.widget.indexedlist;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.activities.QuickActionBarActivity;
import com.synozo.android.beans.ContactBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomListIndex extends QuickActionBarActivity {
	private static final String TAG = CustomListIndex.class.getSimpleName();
	private ListView listView;
	private TextView selectedIndex;
	protected int sideIndexHeight;
	/**
	 * Last touch position on the side index; static, so shared by every instance of this class and
	 * its subclasses.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	private int indexListSize;
	protected List<String> strArr = new ArrayList<String>();
	protected int totalListSize = 0;
	private ArrayList<Object[]> indexList = null;
	protected GestureDetector mGestureDetector;
	/**
	 * Parallel to strArr: for each group, the index in the source list of its first contact.
	 */
	protected List<Integer> dealList = new ArrayList<Integer>();
	private int listLocation;
	private List<String> alphaList = new ArrayList<String>();
	/**
	 * One uppercase ASCII letter; initials are upper-cased before matching.
	 */
	protected static final String PATTERN = "[A-Z]";

	/**
	 * Sets up the mGestureDetector.
	 */
	public void setmGestureDetector(Context context) {
		mGestureDetector = new GestureDetector(context,
				new ListIndexGestureListener());
	}

	/**
	 * Used for scrolling in the listview when the index is dragged.
	 */
	private class ListIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// distanceX/Y are the previous minus the current position, so subtracting them follows
			// the finger.
			sideIndexX = sideIndexX - distanceX;

			sideIndexY = sideIndexY - distanceY;

			// Dragging above or left of the index origin does not scroll.
			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem(getListView());
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	protected View.OnClickListener onClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	public ListView getListView() {
		return listView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public TextView getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(TextView selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
	}

	/**
	 * This method is used for displaying scrolling in the listview. It is
	 * called when the index is touched or dragged by the user.
	 * 
	 */
	public void displayListItem(ListView contactDetailList2) {
		if (dealList.size() == 0) {
			return;
		}
		// With height 520 and 26 entries each entry spans 20 px, so y = 65 gives group 3.
		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;
		int deals = 0;
		deals = (int) ((sideIndexY) / pixelPerIndexItem);
		if (deals < 0) {
			deals = 0;
		} else if (dealList.size() > 0 && deals >= dealList.size()) {
			deals = dealList.size() - 1;
		}
		if (alphaList.size() > 0) {
			getSelectedIndex().setText(strArr.get(deals));
		}
		// dealList holds positions in the source list, and each earlier group adds one header row.
		// For groups A at 0 with three contacts and B at 3, B's header sits at 3 + 1 = 4.
		listLocation = dealList.get(deals) + deals;
		if (listLocation > totalListSize) {
			listLocation = totalListSize;
		}
		getListView().setSelection(listLocation);
	}

	/**
	 * This method is used to create array list index.
	 */
	private ArrayList<Object[]> getListArrayIndex(List<String> countList) {
		ArrayList<Object[]> indexList = new ArrayList<Object[]>();
		String lastKey = "";
		int prevIndex = 0;
		// Each change of key closes the previous run. For ["A","B"] the entries are ["",-1,-1],
		// ["A",0,0] and, after the loop, ["B",1,1].
		for (int i = 0; i < countList.size(); i++) {
			String currentStr = countList.get(i);
			String currentKey = currentStr.toString();
			if (!currentKey.equalsIgnoreCase(lastKey)) {
				int currentIndex = i - 1;
				int index[] = new int[2];
				index[0] = prevIndex - 1;
				index[1] = currentIndex;
				Object obj[] = new Object[3];
				obj[0] = lastKey;
				obj[1] = index[0];
				obj[2] = index[1];
				indexList.add(obj);
				lastKey = currentKey;
				prevIndex = i + 1;
			}
		}

		Object obj[] = new Object[3];
		obj[0] = lastKey;
		obj[1] = prevIndex - 1;
		obj[2] = countList.size() - 1;
		indexList.add(obj);

		// Drops the placeholder entry for the initial empty key. Empty input therefore yields an
		// empty list.
		if (indexList.size() > 0) {
			indexList.remove(0);
		}
		return indexList;
	}

	/**
	 * Builds the contact list with a header entry before each initial letter
	 * and one "#" header for names not starting with a letter.
	 */
	protected List<ContactBean> getIndexedLists(List<ContactBean> big) {
		// Cleared so that each call rebuilds the group data from scratch.
		dealList.clear();
		strArr.clear();
		List<ContactBean> arr = new ArrayList<ContactBean>();
		String lastEnt = null;
		Pattern p = Pattern.compile(PATTERN);
		boolean ret;
		String s;
		boolean flag = false;
		for (int i = 0; i < big.size(); i++) {
			ContactBean contactBean = big.get(i);
			// Each name must be non-empty, since substring(0, 1) throws on an empty string.
			String cur = contactBean.getName().substring(0, 1);
			Matcher m = p.matcher(cur.toUpperCase());
			ret = m.matches();
			// Digits, punctuation and non-ASCII initials all fall into the "#" group. Lowercase
			// letters match after upper-casing.
			if (!ret || cur.equalsIgnoreCase("-")) {
				cur = "#";
			}
			
			if (!cur.equalsIgnoreCase(lastEnt)) {
				// Marks the row before the new group as the end of its section.
				if (i > 0) {
					arr.get(arr.size() - 1).setLastElement(true);
				}
				Matcher m1 = p.matcher(cur.toUpperCase());

				boolean k = m1.matches();

				if (k && !cur.equalsIgnoreCase("-")) {
					@SuppressWarnings("deprecation")
					ContactBean e = new ContactBean("", cur.toUpperCase(), "", Uri
							.parse(""),"");
					arr.add(e);
					dealList.add(i);
					strArr.add(cur.toUpperCase());
					lastEnt = cur;
				} else {
					s = "#";
					// Only the first non-letter run gets a "#" header and a dealList entry. Later
					// runs are appended without one.
					if (!flag) {
						@SuppressWarnings("deprecation")
						ContactBean e = new ContactBean("", "#", "", Uri.parse(""), "");
						arr.add(e);
						dealList.add(i);
						flag = true;
						strArr.add(cur.toUpperCase());
					}
					lastEnt = s;
				}
			}
			arr.add(contactBean);
		}
		if (arr.size() > 0) {
			// Closes the final section.
			arr.get(arr.size() - 1).setLastElement(true);
		}
		return arr;
	}

	/**
	 * This method will display the list on data change.
	 */
	public void getDisplayListOnChange() {
		LinearLayout sideIndex = null;
		sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		sideIndexHeight = sideIndex.getHeight();
		// A layout not yet measured reports 0, so the display height stands in.
		if (sideIndexHeight == 0) {
			sideIndexHeight = getWindowManager().getDefaultDisplay().getHeight();
		}
		sideIndex.removeAllViews();
		indexList = getListArrayIndex(strArr);
		String key = "";
		indexListSize = indexList.size();
		// Allows 20 px per label. For height 300 and 26 entries, 15 fit, 26 halves to 13, delta is
		// 2, and labels 1, 3, …, 25 are shown.
		int displayCount = (int) Math.floor(sideIndexHeight / 20); 
		int tmp = indexListSize;
		while (tmp > displayCount) {
			tmp = tmp / 2;
		}
		double delta; 
		// tmp is 0 when there are no entries, so the loop below adds nothing. It is also 0 when
		// under 20 px fit, and then delta equals the entry count and only the first label is
		// shown.
		if (tmp != 0)
			delta = indexListSize / tmp;
		else
			delta = indexListSize;

		alphaList.clear();
		for (double i = 1; i <= indexListSize; i = i + delta) {
			Object[] tmpIndexItem = null;
			tmpIndexItem = indexList.get((int) i - 1);
			key = tmpIndexItem[0].toString();
			TextView tmpTV = new TextView(this);
			tmpTV.setText(key);
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextColor(getResources().getColor(R.color.renveto_primary_color));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			tmpTV.setLayoutParams(params);
			alphaList.add(key);
			sideIndex.addView(tmpTV);
		}

		/**
		 * This is used to handle onTouch event of the side index linear layout.
		 */
		sideIndex.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				sideIndexX = event.getX();
				sideIndexY = event.getY();

				displayListItem(getListView());
				int action = event.getActionMasked();

				// Lifting the finger clears the letter readout.
				if (action == MotionEvent.ACTION_UP) {
					getSelectedIndex().setText("");
				} 
				// Returning false leaves the event to the layout's own handling.
				return false;
			}
		});
	}
}
