/*
 * Base activity that asks for runtime permissions and reports the outcome through a
 * PermissionCallBack. A subclass calls isNeedPermission with a request code, a callback and
 * permission names. Permissions already granted are dropped, and if none remain, or the platform
 * is below Android 6.0, onAllSuccessful fires at once. Otherwise the code and callback are stored
 * and the system dialog is shown, and onRequestPermissionsResult later matches the stored code and
 * picks one of three callback methods. requestPermissionRationales shows a dialog that leads to
 * the app's settings page, and its cancel button reports to the same stored callback.
 */
package com.renvenix.uvccamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PermissionBaseActivity extends AppCompatActivity {

    //请求码
    private int requestCode;
    //请求回调
    private PermissionCallBack callBack;

    /**
     * Rebuilt on every matching result and holds every permission the system reported on, granted
     * or not.
     */
    public List<String> needPermissions;

    public interface PermissionCallBack {
        //所有权限都允许返回
        void onAllSuccessful(int requestCode);

        //所有dialog都不再显示时候的返回
        void allPermissionDialogsNotShow(int requestCode, List<String> permissions);

        //其它未允许的权限
        void otherPermissionNotGet(int requestCode, List<String> permissions);

        //用了该方法，但是cancel设置,需要在实现类的方法里面调用cancel

        public void cannelSetting();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Removes granted entries from the given list in place, so the list must be modifiable.
     */
    private void isNeedPermissions(int requestCode, PermissionCallBack callBack, List<String> permission) {

        //只有大于6.0才需要动态申请,否则直接回调
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permission == null || permission.isEmpty()) {
                if (callBack != null) {
                    callBack.onAllSuccessful(requestCode);
                }
            } else {
                // Removing through the iterator avoids a ConcurrentModificationException; for
                // example [CAMERA, RECORD_AUDIO] with CAMERA granted leaves only [RECORD_AUDIO] to
                // request.
                Iterator<String> iterator = permission.iterator();
                while (iterator.hasNext()) {
                    String single = iterator.next();
                    int persmissionCode = ContextCompat.checkSelfPermission(this, single);
                    if (persmissionCode == PackageManager.PERMISSION_GRANTED) {
                        iterator.remove();
                    }
                }
                if (permission.isEmpty()) {
                    if (callBack != null) {
                        callBack.onAllSuccessful(requestCode);
                    }
                } else {
                    // Stored just before the asynchronous request so onRequestPermissionsResult
                    // can recognise its answer and reach the right callback.
                    this.requestCode = requestCode;
                    this.callBack = callBack;

                    ActivityCompat.requestPermissions(this, permission.toArray(new String[permission.size()]), requestCode);
                }
            }
        } else {
            if (callBack != null) {
                callBack.onAllSuccessful(requestCode);
            }
        }
    }

    /**
     * Null or empty varargs lead straight to onAllSuccessful through the null-list path.
     */
    public void isNeedPermission(int requestCode, PermissionCallBack callBack, String... permissions) {
        List<String> permissionList = null;
        if (permissions != null && permissions.length > 0) {
            permissionList = Arrays.asList(permissions);
        }
        if (permissionList == null || permissionList.isEmpty()) {
            isNeedPermissions(requestCode, callBack, null);
        } else {
            // Arrays.asList is fixed-size, so its iterator cannot remove; the ArrayList copy lets
            // granted entries be dropped.
            isNeedPermissions(requestCode, callBack, new ArrayList<String>(permissionList));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == this.requestCode) {
            //对应得请求结果
            int len = grantResults.length;
            needPermissions = new ArrayList<>();
            List<String> notAllowPermission = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                String singlePermission = permissions[i];
                needPermissions.add(singlePermission);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, singlePermission)) {

                    }
                    notAllowPermission.add(singlePermission);
                }
            }

            // An empty result array means the request was interrupted, so it is no success and
            // goes to allPermissionDialogsNotShow with no names.
            if (!needPermissions.isEmpty() && notAllowPermission.isEmpty()) {
                if (callBack != null) {
                    callBack.onAllSuccessful(requestCode);
                }
            } else {
                // If every reported permission was denied, allPermissionDialogsNotShow is called;
                // with two requested and one denied, otherPermissionNotGet receives just that one.
                if (notAllowPermission.size() == needPermissions.size()) {
                    if (callBack != null) {
                        callBack.allPermissionDialogsNotShow(requestCode, notAllowPermission);
                    }
                } else {
                    if (callBack != null) {
                        callBack.otherPermissionNotGet(requestCode, notAllowPermission);
                    }
                }
            }


        } else {
            // Results for other request codes are passed on untouched.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 显示权利说明
     */
    public void requestPermissionRationales(List<String> permissionName) {
        // Joins the names with newlines and no trailing newline, so [A, B] becomes "A\nB".
        StringBuffer sbName = new StringBuffer();
        for (int i = 0; i < permissionName.size(); i++) {

            if (i != permissionName.size() - 1) {
                sbName.append(permissionName.get(i)).append("\n");
            } else {
                sbName.append(permissionName.get(i));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.permission_setting));
        // Message is the first text, the app name, the second text, then the joined names on a new
        // line.
        builder.setMessage(getResources().getString(R.string.permission_str1) + getResources().getString(R.string.app_name) + getResources().getString(R.string.permission_str2) + "\n" + sbName.toString());
        builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Goes to the last stored callback, which is null if no system request has run
                // yet.
                if (callBack != null) {
                    callBack.cannelSetting();
                }
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.home_setting_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Opens the system details page for this package so the user can grant permissions
                // there.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });


        // Back press and outside taps do not close the dialog, so one of the two buttons must be
        // chosen.
        builder.setCancelable(false);
        builder.show();
    }

}
