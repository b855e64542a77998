/*
 * Computes pixel heights for list and grid views by measuring their adapter items one by one. Two
 * of the methods write the result into layout params, while the grid method only returns it. This
 * lets a scrolling list sit inside another scroll container at its full height.
 */
package com.melderio.yingxia.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewMeasure
{
    public static int measureListViewHeight(ListView list)
    {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null)
        {
            return 0;
        }
        int totalheight = 0;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // With a null convertView, the adapter builds a fresh view for every item, so the cost
            // grows with the item count.
            View listItem = adapter.getView(i, null, list);

            // A MeasureSpec of 0 means UNSPECIFIED in both directions, so each row reports its
            // natural height with no width limit.
            listItem.measure(0, 0);
            totalheight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        // Dividers sit only between rows, so there are count - 1 of them. For example, 3 rows of
        // 40 px with a 2 px divider give 120 + 4 = 124.
        params.height = totalheight
                + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
        return params.height;
    }
    
    public static int measureAndSetHeight(View view, ListView list)
    {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null)
        {
            return 0;
        }
        int totalheight = 0;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View listItem = adapter.getView(i, null, list);

            listItem.measure(0, 0);
            totalheight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Sizes a different view from the list it measures: its width is forced to 1 px and its
        // height gets 15 extra pixels.
        params.width = 1;
        params.height = totalheight
                + (list.getDividerHeight() * (adapter.getCount() - 1)) + 15;
        view.setLayoutParams(params);
        return params.height;
    }
    
    public static int measureGridHeight(GridView grid, int padding)
    {
    	int totalheight = 0;
        
        ListAdapter adapter = grid.getAdapter();
        if (adapter == null)
        {
            return totalheight;
        }
 
        // one measured item per row of 7
        for (int i = 0; i < adapter.getCount(); i+=7)
        {
            // The step of 7 makes the first item of each row stand for the whole row. With 15
            // items, positions 0, 7 and 14 are measured, giving 3 rows.
            View listItem = adapter.getView(i, null, grid);

            listItem.measure(0, 0);
            totalheight += listItem.getMeasuredHeight();
        }
        
        return totalheight + padding;
    }

}
