/*
 * Base activity that gives subclasses shared dialogs, toasts, keyboard control and media volume
 * steps. onCreate removes the title bar, stores the activity as the dialog context and fetches the
 * AudioManager, so every helper here needs it to have run first. The hint and progress dialogs are
 * each held in a field, so showing one replaces the previous one and the matching dismiss method
 * can close it later. The recharge dialog validates a card number and password and hands them on
 * as a local broadcast instead of processing them itself.
 */
package com.pelsatro.goddess.publics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.fragment.PlaceholderFragment;
import com.pelsatro.goddess.live.bean.User;
import com.pelsatro.goddess.live.device.FavoriteStore;

public class BaseActivity extends Activity {

    /**
     * Null until onCreate, so increaseVolume and decreaseVolume must not run earlier.
     */
    public AudioManager audioManager;


    /**
     * At most one hint dialog and one progress dialog are tracked; each show method dismisses the
     * one it replaces.
     */
    private AlertDialog alertDialog = null;
    private ProgressDialog progressDialog = null;
    /**
     * Always this activity once onCreate has run; showProgressDialog and showRechargeDialog read
     * it.
     */
    private Context context;
    private Fragment placeholderFragment = new PlaceholderFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TVApplication.debuggable) {
        }
        // Window features must be requested before content is added, so subclasses have to call
        // setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    }

    /**
     * Clearing the field makes repeated calls no-ops.
     */
    public void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * 提示框
     */
    public void showHintDialog(String title, String content, String confirmTxt, int confirmVisibility, String cancelTxt, int cancelVisibility, View.OnClickListener confirmListener, View.OnClickListener cancelListener) {

        if (alertDialog != null) {
            dismissAlertDialog();
        }

        Button btn_confirm, btn_cancel;
        TextView tv_title, tv_content;

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_hint_dialog, null);

        // The dialog is shown before its content view is set, so the inflated layout replaces the
        // one AlertDialog installs on first show, and the window attributes below apply to the
        // visible window.
        alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.show();

        alertDialog.setContentView(view);

        // A back press cannot close it. The caller's button listeners must call
        // dismissAlertDialog, because the buttons do not dismiss the dialog themselves.
        alertDialog.setCancelable(false);
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();

        // Stretches the dialog to the full screen width, with its height fitted to the content.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialog.getWindow().setAttributes(params);

        tv_title = view.findViewById(R.id.tv_title);
        tv_content = view.findViewById(R.id.tv_content);
        btn_confirm = view.findViewById(R.id.btn_confirm);
        btn_cancel = view.findViewById(R.id.btn_cancel);

        tv_title.setText(title);
        if (content != null) {
            // Each "#" becomes a line break, so "Line one#Line two" shows on two lines; a null
            // content is passed on unchanged.
            content = content.replace("#", "\n");
        }
        tv_content.setText(content, TextView.BufferType.SPANNABLE);

        // The title takes focus first, so neither button is focused when the dialog opens.
        tv_title.setFocusable(true);
        tv_title.setFocusableInTouchMode(true);
        tv_title.requestFocus();

        btn_confirm.setText(confirmTxt);
        // confirmVisibility and cancelVisibility are View visibility constants, letting the caller
        // hide either button, e.g. View.GONE for a single-button hint.
        btn_confirm.setVisibility(confirmVisibility);
        btn_confirm.setOnClickListener(confirmListener);


        btn_cancel.setText(cancelTxt);
        btn_cancel.setVisibility(cancelVisibility);
        btn_cancel.setOnClickListener(cancelListener);

    }

    /**
     * The dialog is local and not stored in alertDialog, so dismissAlertDialog does not close it;
     * only its own buttons or a back press (it is cancelable) do. app_context is used only to
     * inflate the layout whose widgets are wired below.
     */
    public void showRechargeDialog(Context app_context) {

        LayoutInflater inflater = LayoutInflater.from(app_context);

        View view = inflater.inflate(R.layout.layout_recharged_dialog, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        // This second inflation is set as the builder view, but setContentView on the window after
        // show replaces it, so only the widgets of view are used.
        View view_xml = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_recharged_dialog, null);
        dialog.setView(view_xml);


        dialog.show();

        dialog.getWindow().setContentView(view);

        dialog.setCancelable(true);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);

        TextView tv_title = view.findViewById(R.id.tv_title);

        TextView tvUserName = view.findViewById(R.id.tv_username);

        final EditText etCardNumber = view.findViewById(R.id.et_card_number);
        final EditText etPwd = view.findViewById(R.id.et_password);

        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        // The user line is filled only when a stored user exists; otherwise the layout's own text
        // stays.
        User user = FavoriteStore.loadUser();
        if (user != null) {
            tvUserName.setText(TVApplication.getAppResources().getString(R.string.alias_hint) + ":" + user.getUserID());
        }


        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String cardNumber = etCardNumber.getText().toString().trim();
                String pwd = etPwd.getText().toString().trim();
                // Invalid input shows a toast and keeps the dialog open; only valid input is
                // broadcast and closes it.
                if (validateCard(cardNumber, pwd)) {
                    sendRechargeBroadcast(cardNumber, pwd);
                    dialog.dismiss();
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Requires a 10-character card number and then an 8-character password, both already trimmed.
     * For example, "1234567890" and "abcd1234" pass, while a 9-character number shows the
     * card-number error toast without the password being checked.
     */
    private boolean validateCard(String cardNumber, String pwd) {
        LogUtil.info(cardNumber.length());
        LogUtil.info(pwd.length());
        boolean result = false;
        if (cardNumber == null || cardNumber.length() != 10) {
            showToast(TVApplication.getAppResources().getString(R.string.card_number_error), Toast.LENGTH_SHORT);
            return result;
        } else if (pwd == null || pwd.length() != 8) {
            showToast(TVApplication.getAppResources().getString(R.string.card_number_password_error), Toast.LENGTH_SHORT);
            return result;
        } else {
            result = true;
        }
        return result;

    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process for
     * this action get the "number" and "password" extras.
     */
    private void sendRechargeBroadcast(String cardNumber, String pwd) {
        Intent intent = new Intent("com.hulutv.recharged.receiver");
        intent.putExtra("number", cardNumber);
        intent.putExtra("password", pwd);
        LocalBroadcastManager.getInstance(TVApplication.getInstance()).sendBroadcast(intent);
    }

    public void showProgressDialog(String str) {
        if (progressDialog != null) {
            dismissProgressDialog();
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.layout_progress_dialog, null);
        TextView tv = view.findViewById(R.id.tv_message);
        tv.setText(str);
        // Uses the stored context and the custom dialog style; as in showHintDialog, the custom
        // view replaces the default layout after show.
        progressDialog = new ProgressDialog(context, R.style.dialog);
        progressDialog.setIndeterminate(true);
        // Back can cancel it but outside touches cannot; a cancelled dialog stays referenced until
        // dismissProgressDialog or the next showProgressDialog.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();
        progressDialog.getWindow().setContentView(view);
    }

    /**
     * Both branches pass time through to setDuration, so callers should supply Toast.LENGTH_SHORT
     * or Toast.LENGTH_LONG.
     */
    public void showToast(String str, int time) {

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View view = inflater.inflate(R.layout.layout_toast, null);

        TextView tv = view.findViewById(R.id.tv_toast);
        tv.setText(str);

        Toast toast = new Toast(getApplicationContext());
        // Bottom gravity, with x and y offsets of 50 pixels each.
        toast.setGravity(Gravity.BOTTOM, 50, 50);

        if (time == Toast.LENGTH_SHORT) {
            toast.setDuration(Toast.LENGTH_SHORT);
        } else {
            toast.setDuration(time);
        }
        toast.setView(view);

        toast.show();

    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is explicitly hidden, for example with
     * hideKeyboard.
     */
    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * A null view is ignored, since its window token is needed.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Moves the media stream one step and shows the system volume UI.
     */
    public void increaseVolume() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public void decreaseVolume() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
