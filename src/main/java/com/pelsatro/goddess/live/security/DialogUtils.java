/*
 * Builds MaterialDialog builders in one dark, colour-themed style: createBaseDialog sets the
 * shared theme, icon and colours, and createTextDialog starts from it and adds a custom content
 * view that carries the given text.
 */
package com.pelsatro.goddess.live.security;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.pelsatro.CHTHD.R;

public class DialogUtils {
    public static MaterialDialog.Builder createBaseDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .theme(Theme.DARK)//深色主题
                .iconRes(R.drawable.ic_launcher)
                .maxIconSizeRes(R.dimen.w50)
                .backgroundColorRes(R.color.cccccc)
                .titleColorRes(R.color.font_primary)
                .positiveColorRes(R.color.blue)
                .contentColorRes(R.color.font_secondary)
                .negativeColorRes(R.color.font_secondary);
    }

    /**
     * 带文本内容的dialog
     */
    public static MaterialDialog.Builder createTextDialog(Context context, String text) {
        // The dialog is built here so the custom layout is inflated and its TextView can be
        // filled; the builder returned is the one this dialog was built from, and it still holds
        // that view.
        MaterialDialog dialog = createBaseDialog(context)
                .customView(R.layout.layout_dialog_content_custom_view, true)
                .build();

        View view = dialog.getCustomView();
        TextView textView = view.findViewById(R.id.tv_name);
        textView.setText(text);

        return dialog.getBuilder();
    }
}
