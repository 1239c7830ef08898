/*
 * Builds a dialog around the loading layout with the given message in its text view; the dialog is
 * returned unshown, so callers show and dismiss it.
 */
package com.obvotix.ble.mydo.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obvotix.ble.mydo.R;

public class DialogCreator {

    //显示文字的等待对话框
    public static Dialog createLoadingDialog(Context context, String msg) {
        View v = LayoutInflater.from(context).inflate(R.layout.jmui_loading_view, null);
        TextView loadText = (TextView) v.findViewById(R.id.jmui_loading_txt);
        loadText.setText(msg);
        Dialog loadingDialog = new Dialog(context);
        loadingDialog.setContentView(v);
        return loadingDialog;
    }
}
