// Stand-in for the PagingListView library's PagingBaseAdapter, with the app's own additions
// (remove, insert and replace at a position). The list is kept by reference, as the screens share it.
package com.paging.listview;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class PagingBaseAdapter<T> extends BaseAdapter {

	protected List<T> items;

	public PagingBaseAdapter() {
		this.items = new ArrayList<T>();
	}

	public PagingBaseAdapter(List<T> items) {
		this.items = items;
	}

	public void addMoreItems(List<T> newItems) {
		this.items.addAll(newItems);
		notifyDataSetChanged();
	}

	public void addMoreItems(int location, List<T> newItems) {
		this.items.addAll(location, newItems);
		notifyDataSetChanged();
	}

	public void removeAllItems() {
		this.items.clear();
		notifyDataSetChanged();
	}

	public void removeItem(int position) {
		this.items.remove(position);
		notifyDataSetChanged();
	}

	public void insertItem(int position, T item) {
		this.items.add(position, item);
		notifyDataSetChanged();
	}

	public void replaceItem(int position, T item) {
		this.items.set(position, item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
