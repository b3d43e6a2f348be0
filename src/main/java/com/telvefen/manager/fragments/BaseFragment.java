/*
 * Base Fragment that gives subclasses shared helpers: starting activities, toasts, progress and
 * alert dialogs, and member card activation. The dialog helpers post their work through
 * getActivity().runOnUiThread, so they can be called off the UI thread. They still need the
 * fragment attached, because getActivity() returns null once it is detached. mProgressDialog is
 * shared by the show and hide helpers, and each show replaces the reference. requireCardBiz asks
 * the user and, on confirmation, calls activeCard. activeCard sends the stored user id and the
 * phone to ActiveCard.ashx and toasts the server's Desc or a failure message.
 */
package com.telvefen.manager.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telvefen.manager.GlobalApplication;
import com.telvefen.manager.config.Constants;
import com.telvefen.manager.network.Callback;
import com.telvefen.manager.network.Rest;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {

    /**
     * Holds only the latest dialog from showProgressDialog; showing twice before hiding leaves the
     * first one on screen, because hide dismisses only the current reference.
     */
    protected ProgressDialog mProgressDialog;

    public void launch(Context sourceCtx, Class targetClass, Bundle extras) {
        Intent intent = new Intent();
        intent.setClass(sourceCtx, targetClass);
        // With null extras the intent carries only its target class.
        if (extras != null) {
            intent.putExtras(extras);
        }
        sourceCtx.startActivity(intent);
    }

    public void toast(String text) {
        // Unlike the dialog helpers, this is not posted to the UI thread; it runs on whatever
        // thread calls it.
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public void showProgressDialog(final String title, final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Indeterminate and not cancelable, so the back button cannot close it; it stays
                // until hideProgressDialog runs.
                mProgressDialog = ProgressDialog.show(getActivity(), title, message, true, false);
            }
        });
    }

    public void showProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = ProgressDialog.show(getActivity(), "", "请稍候..", true, false);
            }
        });
    }

    public void hideProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check lets hide run safely before any show has happened.
                if (mProgressDialog != null) mProgressDialog.dismiss();
            }
        });
    }

    public void alert(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    // The empty listener only supplies the button; the dialog closes by itself
                    // when the button is pressed.
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });
                builder.show();
            }
        });
    }

    /**
     * 提示激活会员身份。
     */
    protected void requireCardBiz(final String phone) {
        // Not posted through runOnUiThread, so callers must already be on the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("会员卡未激活。是否激活？");
        builder.setTitle("提示");
        builder.setPositiveButton("现在激活", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The prompt is closed first, then the activation request starts.
                activeCard(phone);
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    protected void activeCard(String phone) {
        Rest rest = new Rest("ActiveCard.ashx");
        GlobalApplication instance = GlobalApplication.getInstance();
        // Falls back to an empty string when no user id is stored, and the request is still sent
        // with that empty bid.
        String userId = instance.PREF_MANAGER.getString(Constants.PREF_USERID, "");
        rest.addParam("bid", userId);
        rest.addParam("phone", phone);
        rest.get(new Callback() {
            @Override
            public void onSuccess(JSONObject rawJsonObj, int state, String msg) {
                try {
                    // getInt and getString throw JSONException when Flag or Desc is absent; the
                    // catch below then shows the generic failure toast.
                    int flag = rawJsonObj.getInt("Flag");
                    String Desc = rawJsonObj.getString("Desc");
                    if (flag == 0) { //成功
                        toast(Desc);
                    } else {
                        toast(Desc);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    toast("激活失败");
                }
            }

            @Override
            public void onFailure(JSONObject rawJsonObj, int state, String msg) {
                // Failure and error callbacks show the same message as a malformed reply, so the
                // user sees one failure text for all three cases.
                toast("激活失败");
            }

            @Override
            public void onError() {
                toast("激活失败");
            }
        });
    }

    /**
     * These lifecycle overrides only call super; subclass overrides must still call super, as
     * Android requires for these callbacks.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
