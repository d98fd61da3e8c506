/*
 * Asks for read-external-storage access on Android 6.0 and later for a Unity activity, and tells
 * Unity's "UI Root" object to go on by sending StartRunIcon. ShowRequestPermission stores the
 * dialog texts, then either shows an explanatory dialog or asks Android directly. The dialog's
 * confirm button opens the app-management settings and sets the static showSetting flag, which
 * onResume reads when the user returns. onRequestPermissionsResult shows a toast with the outcome
 * and sends nothing to Unity.
 */
package com.unity3d.player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 *   File Name：PermissionUtil.java
 *   description：安卓6.0权限检测工具类
 *
 */

@SuppressLint("NewApi")
public class PermissionUtil extends UnityPlayerActivity {
    /**
     * 请求码
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;

    /**
     * 需要进行检测的权限
     */
    private static String PMS = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * 是否已进入设置界面
     */
    private static boolean showSetting = false;

    /**
     * Kept in fields so that onResume can rebuild the same dialog after a return from settings
     * without the caller passing the texts again.
     */
    private String message;
    private String confirm;
    private String cancel;


    public void ShowRequestPermission(String message, String confirm, String cancel) {
        this.message = message;
        this.confirm = confirm;
        this.cancel = cancel;
        // If the permission is already held or the device is below API 23, the method returns
        // without sending StartRunIcon.
        if(isShowPermission()) {
            // 是否需要向用户说明申请权限的原因
            if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionUtil.this, PMS)) {
                ShowMessage();
            } else {
                // With no rationale to show, Android is asked for the permission, Unity gets
                // StartRunIcon straight away and no dialog of ours appears.
                ActivityCompat.requestPermissions(PermissionUtil.this, new String[]{PMS}, MY_PERMISSIONS_REQUEST);
                UnityPlayer.UnitySendMessage("UI Root", "StartRunIcon", "");
            }
        }
    }

    /**
     * Each "@#" in the message becomes a line break, so "Need files@#Tap OK" shows on two lines.
     * Cancel lets Unity go on without the permission.
     */
    private void ShowMessage() {
        new AlertDialog.Builder(PermissionUtil.this)
                .setMessage(message.replaceAll("@#", "\n"))
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                        startActivity(intent);
                        // The flag is set only here, so onResume rechecks the permission only
                        // after the user was sent to settings.
                        showSetting = true;
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage("UI Root", "StartRunIcon", "");
                    }
                })
                .show();
    }

    /**
     * 判断当前是否已获得指定的权限
     */
    public boolean hasPermission()
    {
        return ContextCompat.checkSelfPermission(this, PMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获得当前手机系统的版本
     * @return
     */
    public int getSystemVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * 判断当前手机是否需要进行权限检测
     * @return
     */
    public boolean isShowPermission(){
        // Below API 23 the call returns false and no check runs.
        return !hasPermission() && getSystemVersion() >= Build.VERSION_CODES.M;
    }

    /**
     * 当请求权限后的回调方法
     * @param requestCode
     *            请求码
     * @param permissions
     *            请求时的所有请求权限集合
     * @param grantResults
     *            请求返回的结果集合，通过索引判断哪些请求权限成功，哪些请求权限失败
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read, since the request carries exactly one permission.
        switch (requestCode) {
            // 当这些请求权限回调时
            case MY_PERMISSIONS_REQUEST:
                // 提示用户请求结果
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission GRANTED {" + requestCode + "}", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Permission Denied {" + requestCode + "}", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the check the flag is cleared, so later resumes do nothing. If the permission is
        // still missing, the dialog comes back and the settings round trip can repeat.
        if(showSetting){
            if(hasPermission()){
                UnityPlayer.UnitySendMessage("UI Root", "StartRunIcon", "");
            }else{
                ShowMessage();
            }

            showSetting = false;
        }

    }


}
