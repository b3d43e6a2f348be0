/*
 * Login screen where a business id and password are typed and an operator and department are
 * picked from two spinners. Each edit of the id field asks GetBizOperator.ashx for that business's
 * operators; setting the new operator adapter normally fires the selection listener, which asks
 * GetOPDepartment.ashx for that operator's departments. Login sends the operator, its level, the
 * id and the password to bizLogin.ashx and, when the reply's ID is 0, stores the credentials in
 * preferences, opens HomeV2Activity and finishes. A remember-me preference decides whether the id
 * and password are prefilled next time.
 */
package com.telvefen.manager.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telvefen.manager.BaseActivity;
import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.R;
import com.telvefen.manager.data.Department;
import com.telvefen.manager.data.Operator;
import com.telvefen.manager.network.Rest;
import com.telvefen.manager.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private Button mLoginBtn;
    
    private EditText mUserNameTv;
    
    private EditText mPwdTv;
    
    private Spinner mOperatorSpinner;
    
    private Spinner mDepartmentSpinner;
    
    private CheckBox mRememberPwdView;
    
    private ArrayAdapter mOpAdapter;
    
    private ArrayAdapter mDepartAdapter;
    
    /**
     * Backing lists for the two adapters; the network callbacks replace these references with
     * freshly parsed lists and build new adapters around them.
     */
    private List<Operator> mOpList = new ArrayList<>();
    
    private List<Department> mDepartList = new ArrayList<>();
    

    

    
    protected void onInit() {
        super.onInit();
        setContentView(R.layout.activity_login);
    }
    
    
    @Override 
    protected void onFindViews() {
        super.onFindViews();
        mLoginBtn = (Button) findViewById(R.id.login);
        mLoginBtn.setOnClickListener(this);
        mUserNameTv = (EditText) findViewById(R.id.bizName);
        mPwdTv = (EditText) findViewById(R.id.password);
        mUserNameTv.addTextChangedListener(this);
        mOperatorSpinner = (Spinner) findViewById(R.id.operator);
        mDepartmentSpinner = (Spinner) findViewById(R.id.department);
        mOpAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, mOpList);
        mOperatorSpinner.setAdapter(mOpAdapter);
        // Any selection, including the automatic one after a new adapter is set, reloads the
        // department list for the selected operator.
        mOperatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
                changeSpinnerDepartmentAutomatic();
            }
            
            @Override  public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        mDepartAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, mDepartList);
        mDepartmentSpinner.setAdapter(mDepartAdapter);
        mRememberPwdView = (CheckBox) findViewById(R.id.remember_me);
    }
    
    
    @Override 
    protected void onInitViews() {
        super.onInitViews();
        // Prefills the fields only when remember.me is true; the stored password is empty if the
        // box was unchecked at the last successful login.
        boolean rememberMe = GlobalApplication.getInstance().PREF_MANAGER.getBoolean("remember.me", false);
        mRememberPwdView.setChecked(rememberMe);
        if (rememberMe) {
            String user = GlobalApplication.getInstance().PREF_MANAGER.getString("userid", "");
            String pwd = GlobalApplication.getInstance().PREF_MANAGER.getString("password", "");
            mUserNameTv.setText(user);
            mPwdTv.setText(pwd);
        }
    }
    
    
    @Override 
    public void onClick(View v) {
        switch (v.getId()) {
        
            case R.id.login:
                login();
                break;
        }
    }
    
    

    
    
    
    /**
     * Both spinners need a selected item, otherwise a toast is shown and nothing is sent; with an
     * empty list getSelectedItem returns null and login stops here.
     */
    protected void login() {
        final String user =  mUserNameTv.getText().toString();
        final String pwd = mPwdTv.getText().toString();
        final Operator operator = (Operator) mOperatorSpinner.getSelectedItem();
        final Department department = (Department) mDepartmentSpinner.getSelectedItem();
        
        if (operator != null && department != null) {
            // For level 1 operators the typed business id overwrites the name on the selected
            // Operator object itself, so that id is also what gets stored as operator after
            // success.
            if (operator.getOpLevel() == 1) operator.setOperator(user);
        } else {
            toast("请填写正确信息");
            return;
        }
        
        


        showProgressDialog();
        // remember.me and the global department are saved before the request, so they keep these
        // values even if the login is rejected.
        GlobalApplication.getInstance().PREF_MANAGER.putBoolean("remember.me", mRememberPwdView.isChecked());
        Rest rest = new Rest("bizLogin.ashx");
        rest.addParam("Operator", operator.getOperator());
        rest.addParam("opLevel", operator.getOpLevel());
        rest.addParam("bid", user);
        rest.addParam("pwd", pwd);
        GlobalApplication.getInstance().department = department;
        
        rest.get(new com.telvefen.manager.network.Callback() {
            @Override  public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
                try {
                    int id = rawJsonObj.getInt("ID");
                    String desc = rawJsonObj.getString("Desc");
                    // ID 0 means success and any other ID only shows Desc; a JSONException is just
                    // logged, and the dialog is hidden after the try in every case.
                    if (id == 0) {
                        toast(desc);
                        GlobalApplication.getInstance().PREF_MANAGER.putString("userid", user);
                        // An empty password is stored when remember-me is off, so only a checked
                        // box keeps the password.
                        GlobalApplication.getInstance().PREF_MANAGER.putString("password", mRememberPwdView.isChecked() ? pwd : "");
                        GlobalApplication.getInstance().PREF_MANAGER.putString("operator", operator.getOperator());
                        // finish removes the login screen, so going back from the home screen does
                        // not return here.
                        launch(LoginActivity.this, HomeV2Activity.class, null);
                        finish();
                    } else {
                        toast(desc);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hideProgressDialog();
            }
            @Override public void onFailure(JSONObject rawJsonObj, int state, String msg) {
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                hideProgressDialog();
            }
            @Override public void onError() {
                hideProgressDialog();
            }
        });
        
    }
    
    
    @Override protected void onResume() {
        super.onResume();
        
        
        
    }
    
    
    /**
     * Called from the operator spinner listener; posts the typed id and the selected operator's
     * name as bid and op.
     */
    private void changeSpinnerDepartmentAutomatic() {

        final String user =  mUserNameTv.getText().toString();
        final Operator operator = (Operator) mOperatorSpinner.getSelectedItem();
        Rest rest = new Rest("GetOPDepartment.ashx");
        rest.addParam("bid", user);
        rest.addParam("op", operator.getOperator());
        rest.post(new com.telvefen.manager.network.Callback() {
            @Override public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
                try {
                    JSONArray array = rawJsonObj.getJSONArray("Dpt");
                    // Parses the Dpt array into Department objects; a non-empty result gets a new
                    // adapter, while an empty one clears the adapter still attached so stale
                    // departments disappear.
                    mDepartList = JsonUtil.jsonArrayStringToList(array.toString(), Department.class);
                    if (mDepartList.size() > 0) {
                        mDepartAdapter = new ArrayAdapter(LoginActivity.this, android.R.layout.simple_spinner_item, mDepartList);
                        mDepartmentSpinner.setAdapter(mDepartAdapter);
                    } else {
                        mDepartAdapter.clear();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override public void onFailure(JSONObject rawJsonObj, int state, String msg) {
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
            @Override public void onError() {
                hideProgressDialog();
            }
        });
    }
    
    
    /**
     * Runs after every text change of the id field, so each keystroke sends its own request with
     * the id as typed at that moment.
     */
    private void changeSpinnerOperatorAutomatic() {
        final String user =  mUserNameTv.getText().toString();
        Rest rest = new Rest("GetBizOperator.ashx");
        rest.addParam("bid", user);
        rest.post(new com.telvefen.manager.network.Callback() {
            @Override public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
                
                try {
                    JSONObject operator = rawJsonObj.getJSONObject("Operator");
                    JSONArray array = operator.getJSONArray("Lists");
                    // Operator.Lists is parsed into Operator objects; setting a new adapter
                    // triggers the selection listener and so the department lookup, while an empty
                    // result only clears the old adapter.
                    mOpList = JsonUtil.jsonArrayStringToList(array.toString(), Operator.class);
                    if (mOpList.size() > 0) {
                        mOpAdapter = new ArrayAdapter(LoginActivity.this, android.R.layout.simple_spinner_item, mOpList);
                        mOperatorSpinner.setAdapter(mOpAdapter);
                    } else {
                        mOpAdapter.clear();
                    }
                } catch (JSONException e) {
                    
                    e.printStackTrace();
                }
            }
            @Override public void onFailure(JSONObject rawJsonObj, int state, String msg) {
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
            @Override public void onError() {
                hideProgressDialog();
            }
        });
    }


    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }


    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }


    /**
     * Of the three TextWatcher methods only this one does work, refreshing the operator list once
     * the edit is applied.
     */
    @Override public void afterTextChanged(Editable s) {
        changeSpinnerOperatorAutomatic();
    }
}
