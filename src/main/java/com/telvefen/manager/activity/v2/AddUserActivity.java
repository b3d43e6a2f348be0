/*
 * Registers a new member for the merchant stored in preferences. On start it loads the merchant's
 * member levels into a spinner. The operator types or scans a mobile number, and getCardInfo then
 * pre-fills the phone, note and birthday fields from any existing record. Picking an image runs
 * through onActivityResult into upload, which keeps the resulting image URL in mAvatar. addUser
 * then posts every form field, with mAvatar as the logo, and closes the screen when the server
 * reports success.
 */
package com.telvefen.manager.activity.v2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.activity.MainActivity;
import com.telvefen.manager.config.Constants;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.data.VipLevel;
import com.telvefen.manager.network.Callback;
import com.telvefen.manager.network.Rest;
import com.telvefen.manager.utils.JsonUtil;
import com.telvefen.manager.utils.SDcardUtil;
import com.telvefen.manager.views.DateSelectorDialog;
import com.squareup.picasso.Picasso;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUserActivity extends BaseActivity {
	
	/**
	 * Holds the levels behind the spinner. getUserLevels replaces this list object and the adapter
	 * together, so the position read in addUser always indexes the list the current adapter shows.
	 */
	private List<VipLevel> levelLists = new ArrayList<VipLevel>();
	/**
	 * Raw ArrayAdapter with simple_spinner_item, so each VipLevel is shown by its toString text.
	 */
	private ArrayAdapter mLevelAdapter;
	
	private Spinner mLevelSpinner;
	protected ImageView mScanIV;
	protected EditText mPhoneTv;
	protected TextView mCountTv;
	
	
	protected RadioGroup mSexGroup;
	protected EditText mBirthTv;
	protected EditText mScoreTv;
	protected EditText mMoneyTv;
	protected EditText mDescTv;
	/**
	 * Starts empty and is set only by a successful upload, so a member can be added with an empty
	 * logo.
	 */
	protected String mAvatar = "";
	
	private View mAddAvatarView;
	private ImageView mAvatarIv;

	protected Button mAddUserBtn;
	
	@Override
	protected void onInit() {
		super.onInit();
		
		setContentView(R.layout.activity_add_user);
	}
	
	@Override
	protected void onFindViews() {
		super.onFindViews();
		
		mScanIV = (ImageView) findViewById(R.id.scan);
		mScanIV.setOnClickListener(this);
		mLevelSpinner = (Spinner) findViewById(R.id.level);
		// Bound to the still-empty list here; getUserLevels later installs a new adapter instead
		// of filling this one.
		mLevelAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, levelLists);
		mLevelSpinner.setAdapter(mLevelAdapter);
		
		mAddAvatarView = findViewById(R.id.avatarItem);
		mAvatarIv = (ImageView) findViewById(R.id.avatar);
		mAddAvatarView.setOnClickListener(this);
		
		mPhoneTv = (EditText) findViewById(R.id.phone);
		mBirthTv = (EditText) findViewById(R.id.birthday);
		mScoreTv = (EditText) findViewById(R.id.score);
		mMoneyTv = (EditText) findViewById(R.id.money);
		mCountTv = (TextView) findViewById(R.id.count);
		mDescTv = (EditText) findViewById(R.id.desc);
		
		mBirthTv.setOnClickListener(this);
		
		// Fires on every edit, so each time the text becomes exactly 11 characters another lookup
		// is sent; shorter or longer input sends none.
		mPhoneTv.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// look up the member once a full 11-digit mobile number is entered
				if (s.toString().length() == 11) {
					getCardInfo(s.toString(), false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mCountTv.setOnClickListener(this);
		
		mSexGroup = (RadioGroup) findViewById(R.id.sex);
		mAddUserBtn = (Button) findViewById(R.id.add);
		mAddUserBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onInitViews() {
		super.onInitViews();
		getUserLevels();
	}
	
	/**
	 * Seeds a date dialog with the field's current text, or with today's date formatted as
	 * yyyy-MM-dd when the field is empty, and writes the picked value back into the same field
	 * through the callback.
	 */
	protected void changeDate(final TextView timeTv) {
		com.telvefen.manager.utils.Callback callback = new com.telvefen.manager.utils.Callback() {
			@Override
			public void call(Object result) {
				timeTv.setText(result.toString());
			}
		};
		String date = timeTv.getText().toString();
		if (date == null || TextUtils.isEmpty(date)) {
			Date dat = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			date = dateFormat.format(dat);
		}
		DateSelectorDialog dateDialog = new DateSelectorDialog(this);
		dateDialog.setDate(date);
		dateDialog.show(callback);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.scan:
				Intent intent = new Intent();
				intent.setClass(this, CaptureActivity.class);
				// Request code 0 marks the scanner, so onActivityResult can tell its result apart
				// from the image picker's.
				startActivityForResult(intent, 0);
				break;
			case R.id.birthday:
				changeDate(mBirthTv);
				break;
			case R.id.count:
				// Opens MainActivity with both index and tab set to 1; what those values select is
				// up to MainActivity.
				Bundle bundle = new Bundle();
				bundle.putInt("index", 1);
				bundle.putInt("tab", 1);
				launch(this, MainActivity.class, bundle);
				break;
			case R.id.avatarItem:
				viewSdcard();
				break;
			case R.id.add:
				addUser();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Checks only that a mobile number and a level are present, then sends all other fields as raw
	 * text, empty strings included. Flag 0 closes the screen; any other flag shows a toast and
	 * keeps the form so the operator can retry.
	 */
	protected void addUser() {
		String mobile = mPhoneTv.getText().toString();
		String birthday = mBirthTv.getText().toString();
		String score = mScoreTv.getText().toString();
		String money = mMoneyTv.getText().toString();
		String desc = mDescTv.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			toast("请填写手机号码");
		} else if (mLevelSpinner.getSelectedItemPosition() < 0) {
			toast("请选择会员等级");
		} else {
			VipLevel level = levelLists.get(mLevelSpinner.getSelectedItemPosition());
			// Takes the checked button's label as the sex value. This needs one button in the
			// group to be checked, because getCheckedRadioButtonId returns -1 when none is.
			RadioButton sexButton = (RadioButton) mSexGroup.findViewById(mSexGroup.getCheckedRadioButtonId());
			// The operator and merchant id come from stored preferences and are sent as empty
			// strings when missing.
			final String operator = GlobalApplication.getInstance().PREF_MANAGER.getString("operator", "");
			String user = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
			
			Department department = GlobalApplication.getInstance().department;
			Rest rest = new Rest("bpMberAdded.ashx");
			rest.addParam("bid", user);
			rest.addParam("op", operator);
			rest.addParam("phone", mobile);
			rest.addParam("score", score);
			rest.addParam("memo", desc);
			rest.addParam("sex", sexButton.getText().toString());
			rest.addParam("nickname", "");
			rest.addParam("level", level.getmLevel());
			rest.addParam("birthday", birthday);
			// The money field travels under the ac parameter.
			rest.addParam("ac", money);
			rest.addParam("logo", mAvatar);
			GlobalApplication.getInstance().department = department;
			
			showProgressDialog();
			rest.post(new Callback() {
				public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
					try {
						int flag = rawJsonObj.getInt("Flag");
						if (flag == 0) {
							toast("添加用户成功");
							finish();
						} else {
							toast("添加用户失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs after either Flag branch and after a parse failure, so the progress
					// dialog closes whatever the server answers.
					hideProgressDialog();
				};
				
				public void onFailure(JSONObject rawJsonObj, int state, String msg) {
					toast(msg);
					hideProgressDialog();
				};
				
				@Override
				public void onError() {
					hideProgressDialog();
				}
			});
		}
	}
	
	/**
	 * Deletes leftover temp and crop files first, then asks the system for any openable image. The
	 * answer arrives in onActivityResult under PICK_PHOTO_FROM_EXT_STORAGE. The catch keeps the
	 * screen alive when no app can handle the request.
	 */
	private void viewSdcard() {
		File file = new File(Constants.DISH_TMP_FILE);
		if (file.exists()) {
			file.delete();
		}
		
		File cropFile = new File(Constants.DISH_CROP_FILE);
		if (cropFile.exists()) {
			cropFile.delete();
		}
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, Constants.PICK_PHOTO_FROM_EXT_STORAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads the file at the given path from a new thread. On Flag 0 it joins a fixed host prefix
	 * with the returned Pic id, stores the result in mAvatar and shows the image with Picasso.
	 * Other flags, failures and errors show a toast and close the dialog.
	 */
	protected void upload(final String avatar) {
		showProgressDialog("", "正在上传图片...");
		final Rest rest = new Rest("uploadMberLogoForBiz.ashx");
		new Thread() {
			public void run() {
				rest.upload(avatar, new Callback() {
					public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
						Log.e("weplay", rawJsonObj.toString());
						try {
							int flag = rawJsonObj.getInt("Flag");
							String imageId = rawJsonObj.getString("Pic");
							if (flag == 0) {
								toast("上传头像成功");
								// The full URL, not the bare id, is what addUser later sends as
								// logo.
								mAvatar = "http://www.shop-images.example/" + imageId;
								Picasso.with(AddUserActivity.this).load(mAvatar).into(mAvatarIv);
								hideProgressDialog();
							} else {
								toast("上传头像失败");
								hideProgressDialog();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};
					
					public void onFailure(JSONObject rawJsonObj, int state, String msg) {
						toast("上传失败:" + msg);
						Log.e("weplay", rawJsonObj.toString());
						hideProgressDialog();
					};
					
					@Override
					public void onError() {
						toast("上传失败");
						hideProgressDialog();
					}
					
				});
			};
		}.start();
	}
	
	/**
	 * Another upload route: it attaches the file as a request parameter and sends it with postFile
	 * on the calling thread, instead of calling rest.upload.
	 */
	private void uploadPic(final String avatar) {
		final Rest rest = new Rest("uploadMberLogoForBiz.ashx");
		rest.addParam("uppic ", new File(avatar));
		showProgressDialog("", "正在上传图片...");
		rest.postFile(new Callback() {
			@Override
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				Log.e("weplay", rawJsonObj.toString());
				try {
					String imageId = rawJsonObj.getString("Pic");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(JSONObject rawJsonObj, int state, String msg) {
				toast("上传失败:" + msg);
				Log.e("weplay", rawJsonObj.toString());
				hideProgressDialog();
			}
			
			@Override
			public void onError() {
				toast("上传失败");
				hideProgressDialog();
			}
		});
	}
	
	/**
	 * Asks the server for the merchant's level table and converts MberLevelSet.Lists into VipLevel
	 * objects with JsonUtil. A fresh adapter over that list is then set on the spinner, which
	 * selects the first level when the list is not empty. A parse failure leaves the previous
	 * empty list in place.
	 */
	protected void getUserLevels() {
		String uid = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
		final Rest rest = new Rest("GetBizLevelSet.ashx");
		rest.addParam("bid", uid);
		rest.post(new Callback() {
			@Override
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				try {
					int count = rawJsonObj.getJSONObject("MberLevelSet").getInt("Count");
					JSONArray array = rawJsonObj.getJSONObject("MberLevelSet").getJSONArray("Lists");
					levelLists = JsonUtil.jsonArrayStringToList(array.toString(),
							VipLevel.class);
					mLevelAdapter = new ArrayAdapter(AddUserActivity.this, android.R.layout.simple_spinner_item,
							levelLists);
					mLevelSpinner.setAdapter(mLevelAdapter);
					mLevelAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hideProgressDialog();
			}
			
			@Override
			public void onFailure(JSONObject rawJsonObj, int state, String msg) {
				hideProgressDialog();
			}
			
			@Override
			public void onError() {
				hideProgressDialog();
			}
		});
	}
	
	/**
	 * Looks up an existing member by phone or scanned code, with isScaner set to 1 for scanner
	 * results and 0 for typed numbers. Flag 0 copies the returned phone, memo and birthday into
	 * the form. Flag 2 shows the server's Desc, or a generic message when Desc is absent. Other
	 * flags change nothing.
	 */
	protected void getCardInfo(String result, boolean isScan) {
		String user = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
		Department department = GlobalApplication.getInstance().department;
		final Rest rest = new Rest("GetMberNickNameForScore.ashx");
		rest.addParam("bid", user);
		rest.addParam("phone", result);
		rest.addParam("isScaner", isScan ? "1" : "0");
		GlobalApplication.getInstance().department = department;
		rest.post(new Callback() {
			@Override
			public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
				try {
					int flag = rawJsonObj.getInt("Flag");
					if (flag == 0) {
						String score = rawJsonObj.getString("Score");
						String Phone = rawJsonObj.getString("Phone");
						String memo = rawJsonObj.getString("memo");
						String Sex = rawJsonObj.getString("Sex");
						String Birthday = rawJsonObj.getString("Birthday");
						
						// The phone is rewritten only when it differs, because setText fires the
						// TextWatcher. An 11-digit value returned by the server triggers one more
						// lookup, and that lookup stops here because the value now matches.
						if (!Phone.equals(mPhoneTv.getText().toString())) mPhoneTv.setText(Phone);
						mDescTv.setText(memo);
						mBirthTv.setText(Birthday);
					} else if (flag == 2) {
						if (rawJsonObj.has("Desc")) {
							toast(rawJsonObj.get("Desc").toString());
						} else {
							toast("获取信息失败");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hideProgressDialog();
			}
			
			@Override
			public void onFailure(JSONObject rawJsonObj, int state, String msg) {
				toast(msg);
				hideProgressDialog();
			}
			
			@Override
			public void onError() {
				hideProgressDialog();
			}
		});
	}
	
	/**
	 * A scanner result (request 0) passes its result extra to getCardInfo. A picker result is
	 * turned into a file path, checked for size and existence, and uploaded. Null data is ignored
	 * for both.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (requestCode == 0 && data != null) {
				String result = data.getStringExtra("result");
				getCardInfo(result, true);
			} else if (requestCode == Constants.PICK_PHOTO_FROM_EXT_STORAGE) {
				Uri uri = null;
				if (data != null) {
					uri = data.getData();
				}
				if (uri != null) {
					String avatar = SDcardUtil.getAbsoluteFilePath(this, uri);
					
					File file = new File(avatar);
					// The size check runs first. File.length() returns 0 for a missing file, so a
					// missing file passes this check and is caught by the exists check below.
					if (file.length() > Constants.MAX_UPLOAD_IMG_LIMIT) {
						Toast.makeText(this, "您最大能选择不超过5MB的文件！", Toast.LENGTH_SHORT).show();
					} else if (!file.exists()) {
						Toast.makeText(this, "请重新选择图片", Toast.LENGTH_SHORT).show();
					} else {
						upload(avatar);
					}
				}
			}
		}
		
	}
}
