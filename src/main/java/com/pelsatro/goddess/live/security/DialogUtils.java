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
                .d(R.drawable.ic_launcher)
                .o(R.dimen.w50)
                .m(R.color.cccccc)
                .g(R.color.font_primary)
                .c(R.color.blue)
                .i(R.color.font_secondary)
                .j(R.color.font_secondary);
    }

    /**
     * 带文本内容的dialog
     */
    public static MaterialDialog.Builder createTextDialog(Context context, String host) {
        MaterialDialog dialog = createBaseDialog(context)
                .b(R.layout.layout_dialog_content_custom_view, true)
                .b();

        View view = dialog.h();
        TextView nickNameTv = view.findViewById(R.id.tv_name);
        nickNameTv.setText(host);

        return dialog.b();
    }
}
