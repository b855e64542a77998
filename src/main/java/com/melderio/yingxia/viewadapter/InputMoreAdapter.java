package com.melderio.yingxia.viewadapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 聊天“更多”面板的表格适配器：每项有图标"image_id"和文字"text"
 */
public class InputMoreAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, Object>> items;

    public InputMoreAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> item = items.get(position);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, padding, 0, padding);
        ImageView imageView = new ImageView(context);
        imageView.setImageResource((Integer) item.get("image_id"));
        cell.addView(imageView);
        TextView textView = new TextView(context);
        textView.setText(String.valueOf(item.get("text")));
        textView.setGravity(Gravity.CENTER);
        cell.addView(textView);
        return cell;
    }
}
