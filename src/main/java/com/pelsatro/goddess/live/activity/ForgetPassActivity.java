/*
 * Shows a password-reset form that fetches a verification image, validates the entered alias,
 * contact detail and new password, and sends them to ResetPasswordApi. onCreate builds the views,
 * binds the click handlers, then reads the token from the intent's Datas and loads the first
 * verification image. loadVerifyCode and resetPassword each show a progress dialog, run the
 * network call in an AsyncTask and report on the UI thread through showError or by finishing.
 * contactType is shared by the spinner listener, validateInput and the reset request. The screen
 * closes with result code 1 after a successful reset or on cancel.
 */
package com.pelsatro.goddess.live.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatro.CHTHD.R;
import com.pelsatro.goddess.live.bean.Datas;
import com.pelsatro.goddess.live.bean.Parent;
import com.pelsatro.goddess.live.bean.User;
import com.pelsatro.goddess.live.device.FavoriteStore;
import com.pelsatro.goddess.live.security.BitmapUtils;
import com.pelsatro.goddess.live.security.DialogUtils;
import com.pelsatro.goddess.live.security.NetworkUtils;
import com.pelsatro.goddess.live.security.Validator;
import com.pelsatro.goddess.live.servers.ResetPasswordApi;
import com.pelsatro.goddess.live.servers.VerifyService;
import com.pelsatro.goddess.publics.BaseActivity;
import com.pelsatro.goddess.publics.CacheUtils;
import com.pelsatro.goddess.publics.LogUtil;
import com.pelsatro.goddess.publics.TVApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ForgetPassActivity extends BaseActivity implements
		View.OnClickListener  {
	private EditText verifyCodeEdit;
	private EditText aliasEdit;
	private EditText answerEdit;
	private EditText newPasswordEdit;
	private Button confirmButton;

	private Button cancelButton;
	private TextView errorText;
	private ImageView verifyImage;
	/**
	 * Set from the Datas extra in loadData; the same token goes with each verification image
	 * request, while the reset request reads it from datas again.
	 */
	private String token;
	/**
	 * Read from FavoriteStore.loadConfig() and sent as the deviceId argument of the reset request.
	 */
	private String macAddress;
	// "1" = phone, "2" = e-mail
	private String contactType= "2";
	/**
	 * Passed in the intent under "data"; when it is null, both loadData and the confirm button
	 * stop and show data_load_failed.
	 */
	private Datas datas;
	private Spinner typeSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		datas=(Datas) getIntent().getSerializableExtra("data");
		
		// Order matters: initViews fills the fields that bindListeners and loadData use, and
		// loadData may call showError on errorText.
		initViews();
		bindListeners();
        loadData();
	}
	
	private void initViews() {
		verifyCodeEdit = findViewById(R.id.et_verify);
		verifyImage = findViewById(R.id.iv_verify);
		aliasEdit = findViewById(R.id.et_alias);
		answerEdit = findViewById(R.id.et_answer);
		newPasswordEdit = findViewById(R.id.et_new_password);
		confirmButton = findViewById(R.id.btn_confirm);
		cancelButton = findViewById(R.id.btn_cancel);
		errorText = findViewById(R.id.tv_error);
		typeSpinner= findViewById(R.id.spinner);
    	List<String> dataList=new ArrayList<String>();
    	dataList.add(TVApplication.getAppResources().getString(R.string.phone));
    	dataList.add(TVApplication.getAppResources().getString(R.string.e_mail));

    	ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.layout_spinner_itme,dataList);
        adapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
    	// Index 1 is the e-mail entry, which matches the default contactType "2" and the e-mail
    	// hint and input type set just below; these must change together.
    	typeSpinner.setSelection(1, true);
    	answerEdit.setHint(TVApplication.getAppResources().getString(R.string.e_mail));
    	answerEdit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    	typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
	            String selectItem = (String) parent.getAdapter().getItem(position);
	            LogUtil.info("-----------"+selectItem);
	            // The choice is made by comparing label text, not position, so reordering dataList
	            // does not change which type is picked.
	            if (selectItem.equals(TVApplication.getAppResources().getString(R.string.phone))) {
	            	contactType="1";
					answerEdit.setHint(TVApplication.getAppResources().getString(R.string.phone));
			    	answerEdit.setInputType( InputType.TYPE_CLASS_PHONE);
				}else if (selectItem.equals(TVApplication.getAppResources().getString(R.string.e_mail))) {
					contactType="2";
					answerEdit.setHint(TVApplication.getAppResources().getString(R.string.e_mail));
			    	answerEdit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}

	private void bindListeners() {
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		verifyImage.setOnClickListener(this);

	}
	
	private void loadData() {
		if (datas==null) {
			showError(TVApplication.getAppResources().getString(R.string.data_load_failed));
			return;
		}
		token = datas.getToken();
		macAddress=FavoriteStore.loadConfig();
		// A missing network only shows a message; the verification image request is still
		// attempted below.
		if (!NetworkUtils.isNetworkConnected()) {
			showError(TVApplication.getAppResources().getString(R.string.network_error_tips));
		}
	
		loadVerifyCode(token);
	}

	private void showError(String errorMessage) {
		errorText.setVisibility(View.VISIBLE);
		errorText.setText(errorMessage);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the image fetches a fresh one and moves focus to the code field so the user can
		// type it straight away.
		case R.id.iv_verify:
			errorText.setVisibility(View.GONE);
			loadVerifyCode(token);
			verifyCodeEdit.setFocusable(true);
			verifyCodeEdit.setFocusableInTouchMode(true);
			verifyCodeEdit.requestFocus();
			break;
		case R.id.btn_confirm:
			errorText.setVisibility(View.GONE);
			String verifyCode = verifyCodeEdit.getText().toString();
			String alias = aliasEdit.getText().toString();
			String answer = answerEdit.getText().toString();
			String newPassword = newPasswordEdit.getText().toString();
			if (datas == null) {
				showError(TVApplication.getAppResources().getString(R.string.data_load_failed));
			} else if (validateInput(alias, contactType, answer, newPassword)) {
				// The alias is sent as the userId and macAddress as the deviceId; the verification
				// code itself is not checked before sending.
				resetPassword(datas.getToken(), verifyCode, macAddress,
						alias, contactType, answer, newPassword);
			}
			break;
		case R.id.btn_cancel:
			errorText.setVisibility(View.GONE);
			// The same result code 1 is used for cancel and for a successful reset.
			setResult(1, new Intent());
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks run in order and the first failure shows its message and returns false, so only one
	 * error is visible at a time; for example, the alias "abcd" (4 characters) stops at the length
	 * check before the answer is looked at.
	 */
	private boolean validateInput(String alias ,String contactType ,String answer ,String newPassword){
		if (alias == null || alias.equals("")) {
			showError(TVApplication.getAppResources().getString(R.string.alias_no_null));
			return false;
		}
		
		if (alias.length()<5 || alias.length()>32) {
			showError(TVApplication.getAppResources().getString(R.string.alias_length_hint));
			return false;
		}
		
		
		if (contactType == null || contactType.equals("")) {
			showError(TVApplication.getAppResources().getString(R.string.problem_no_null));
			return false;
		}

		if (answer == null || answer.equals("")) {
			showError(TVApplication.getAppResources().getString(R.string.problem_no_null));
			return false;
		}
		if (contactType=="2") {
			if (!Validator.isEmail(answer)) {
				showError(TVApplication.getAppResources().getString(R.string.e_mail_hint));
				return false;
			}
		}else {
			// Phone answers are checked only for length, 7 to 15 characters, for example "1234567"
			// passes and "123456" fails.
			if (answer.length()<7 ||
					answer.length()>15) {
				showError(TVApplication.getAppResources().getString(R.string.phone_length_hint));
				return false;
			}
		}
		if (newPassword == null || newPassword.equals("")) {
			showError(TVApplication.getAppResources().getString(R.string.passwrod_no_null));
			return false;
		}
		return true;
	}
	
	private void loadVerifyCode(final String token) {
		final MaterialDialog dialog = DialogUtils.createBaseDialog(this)
				.content(R.string.please_wait).progress(true, 0).build();
		dialog.show();

		// The request and file write run off the UI thread; onPostExecute then dismisses the
		// dialog and updates the image on the UI thread.
		new AsyncTask<Object, Object, String>() {

			@Override
			protected String doInBackground(Object... params) {
				String imagePath = null;
				VerifyService verifyService = new VerifyService();
				try {
					byte[] imageBytes = verifyService.requestVerifyCode(token);
					LogUtil.info("str:"+imageBytes);
					// The bytes are written through FavoriteStore, and the returned path is built
					// separately as verify.png in the disk cache directory for decoding in
					// onPostExecute.
					FavoriteStore.saveVerifyImage(imageBytes);
					imagePath = CacheUtils.getDiskCacheDir(
							TVApplication.getInstance(), true)
							+ File.separator
							+ "verify" + ".png";
				} catch (Exception e) {
					e.printStackTrace();
				}

				return imagePath;
			}

			@Override
			protected void onPostExecute(String imagePath) {
				super.onPostExecute(imagePath);

				dialog.dismiss();
				LogUtil.info("-----------------------"+imagePath);
				// The path stays null when the request or save throws, which is reported as a
				// network error.
				if (imagePath == null) {
					showError(TVApplication.getAppResources().getString(R.string.network_error_tips));
				}
				verifyImage.setImageBitmap(BitmapUtils.decodeBitmap(imagePath));
				verifyImage.setFocusable(true);
				verifyImage.requestFocus();
			}
		}.execute();
	}
	
	
	private void resetPassword(final String token,final String  verifyCode,final String deviceId,
			final String userId, final String contactType, final String answer,final String newPassword) {
		final MaterialDialog dialog = DialogUtils.createBaseDialog(this)
				.content(R.string.please_wait).progress(true, 0).build();
		dialog.show();
		
		new AsyncTask<Object, Object, Parent>() {
			@Override
			protected Parent doInBackground(Object... params) {
				Parent parent = null;
				ResetPasswordApi resetPasswordApi = new ResetPasswordApi();
				try {
					parent = resetPasswordApi.resetPassword(
							token, verifyCode,deviceId,userId, contactType,
							answer, newPassword);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return parent;
			}

			@Override
			protected void onPostExecute(Parent parent) {
				super.onPostExecute(parent);
				dialog.dismiss();
				if (parent != null) {
					LogUtil.info(parent.getDataCode());
					// Code 2000 means success: the alias and new password are stored through
					// FavoriteStore.saveUser before the screen closes.
					if (parent.getCode() == 2000) {
						
						User user = new User();
						user.setUserID(userId);
						user.setPassword(newPassword);
						FavoriteStore.saveUser(user);
						setResult(1, new Intent());
						finish();
						
					} else if (parent.getDataCode() !=null) {

						// Each listed data code shows its own fixed message.
						if (parent.getDataCode().equals("1601")) {
							showError("\u64cd\u4f5c\u6743\u9650\u9519\u8bef");
						} else if (parent.getDataCode().equals("1602")) {
							showError("\u901a\u4fe1\u4ee4\u724c\u9519\u8bef");
						} else if (parent.getDataCode().equals("1603")) {
							showError("\u9a8c\u8bc1\u7801\u9519\u8bef");
							// A wrong code also fetches a new verification image, so the user can
							// retry with a fresh one.
							loadVerifyCode(token);
						} else if (parent.getDataCode().equals("1606")) {
							showError("MAC\u6821\u9a8c\u5931\u8d25");
						}else if (parent.getDataCode().equals("1604")) {
							showError("\u65e0\u6b64\u7528\u6237");
						}else if (parent.getDataCode().equals("1605")) {
							showError("\u5bc6\u4fdd\u95ee\u9898\u65e0\u6548");
						}else if (parent.getDataCode().equals("1607")) {
							showError("\u8bbe\u5907\u65e0\u6548");
						}else if (parent.getDataCode().equals("1608")) {
							showError("\u8bbe\u5907\u4e0e\u7528\u6237\u4e0d\u5339\u914d");
						}
					
					}
				}
			}
		}.execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so this screen is left only through the cancel button or a
		// successful reset.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
