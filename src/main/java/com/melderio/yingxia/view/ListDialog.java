/*
 * A single static call builds and shows a title-less dialog with a title text above a ListView of
 * plain strings. Tapping a row dismisses the dialog and then forwards the same item-click
 * arguments to the caller's listener, if one is set. Touching outside the dialog cancels it.
 */
package com.melderio.yingxia.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 单选列表对话框，点击一行后关闭并把位置交给listener
 */
public class ListDialog extends Dialog {

    /**
     * The constructor is private, so instances come only from show(). The title feature is removed
     * here, before show() sets the content.
     */
    private ListDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static ListDialog show(Activity activity, int title, String[] items,
            final AdapterView.OnItemClickListener listener) {
        final ListDialog dialog = new ListDialog(activity);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(activity);
        // title is a string resource id and is passed to setText(int).
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(padding, padding, padding, padding / 2);
        root.addView(titleView);

        ListView listView = new ListView(activity);
        // simple_list_item_1 shows each string in a single text row. The position in the click
        // callback indexes into items.
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is already dismissed when the listener runs, so the listener does not
                // need to close it.
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
        root.addView(listView);

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }
}
