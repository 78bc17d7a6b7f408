/*
 * Sizes a ListView to the summed height of all its rows plus dividers, so the whole list shows
 * without scrolling inside it. It returns false and changes nothing when no adapter is set.
 */
package com.obrilor.ebusphone.utils;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class UIUtils {

    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Passing null as convertView makes the adapter build a fresh row each time.
                // measure(0, 0) asks for the natural size with no width limit, so text that would
                // wrap at the real width may be measured shorter.
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    Math.max(0, numberOfItems - 1);
            Log.d("uiutils", "setListViewHeightBasedOnItems: "+ numberOfItems);
            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // getLayoutParams must be non-null, so the ListView needs to be attached to a parent
            // before this is called.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();


            return true;

        } else {
            return false;
        }

    }
}
