/*
 * Static helpers that show toasts: the public showToast overloads skip a null context and show
 * long toasts, while showToastImpl centers a toast with the caller's duration.
 */
package com.lanrivan.migumusiclist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

@SuppressLint("ShowToast")
public class MiguToastUtil {


    private static void showToastImpl(Context context, CharSequence msg, int duration) {
        Toast toast = Toast.makeText(context, TextUtils.isEmpty(msg) ? "" :msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
 
    public static void showToast(Context context, CharSequence msg) {
        if(context != null){
            // A null message is replaced by a fixed placeholder string.
            Toast.makeText(context, msg == null ? "llll" :msg, Toast.LENGTH_LONG).show();
        }
    }
 
    public static void showToast(Context context, int msg) {
        showToast(context,context.getString(msg));
    }


}
