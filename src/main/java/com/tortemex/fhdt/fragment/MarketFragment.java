/*
 * Shows a fixed-size, centred dialog with three choices: close, send feedback, or open the app's
 * store page. Choosing feedback, or launching the store successfully, calls the helper that stops
 * the dialog from being offered again; closing does not. Every choice then dismisses the dialog.
 */
package com.tortemex.fhdt.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.MarketDialogHelper;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdthy.R;

public class MarketFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The commit allows state loss, so calling this after the host has saved its state does not
     * throw; the tag lets the dialog be found by name later.
     */
    public static void showMarketDialog(FragmentManager fragmentManager) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(newInstance(), "MarketFragment");
        ft.commitAllowingStateLoss();
    }

    public static MarketFragment newInstance() {
        return new MarketFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MarketDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taps outside the dialog are ignored, so it closes only through one of its buttons or the
        // back key.
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
        // Sizes are given in dp and converted to pixels, so the dialog is 260 by 215 dp at any
        // screen density.
        p.width = QuickReturnUtils.dp2px(getActivity(), 260);
        p.height = QuickReturnUtils.dp2px(getActivity(), 215);
        View v = inflater.inflate(R.layout.fragment_market, container, false);

        TextView tv_abort = (TextView) v.findViewById(R.id.tv_abort);
        TextView tv_feedback = (TextView) v.findViewById(R.id.tv_feedback);
        TextView tv_market = (TextView) v.findViewById(R.id.tv_market);
        tv_abort.setOnClickListener(this);
        tv_feedback.setOnClickListener(this);
        tv_market.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_feedback:
                ActivityHelper.toFeedBack(getActivity());
                MarketDialogHelper.setNeverShowMarketDialog();
                break;
            case R.id.tv_market:
                toMarket();
                break;
        }
        // This runs for every button, including tv_abort, which has no case of its own, so any
        // click closes the dialog.
        dismiss();
    }

    private void toMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.tortemex.fhdt"));
        try {
            startActivity(intent);
            // The dialog is suppressed only if a store app actually accepted the intent; on
            // failure a toast is shown and the dialog may be offered again later.
            MarketDialogHelper.setNeverShowMarketDialog();
        } catch (ActivityNotFoundException e) {
            ToastTool.showDefaultSuperToast(getActivity(), "您没有安装应用市场");
        }
    }

}
