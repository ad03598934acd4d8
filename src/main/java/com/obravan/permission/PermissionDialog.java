/*
 * Shows a non-cancelable dialog that lists each catalogued permission whose name occurs in the
 * requested permission strings, with its icon, title and description. The constructor stores the
 * activity, the requested permissions and the confirm callback. onCreate inflates the layout,
 * wires the confirm button and fills the list, then sizes the window from the activity's display
 * and orientation. Confirming runs the callback, drops the activity reference and dismisses the
 * dialog.
 */
package com.obravan.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravan.gamesdk.R;

public class PermissionDialog extends AlertDialog {

    private Activity mActivity;

    private final String[] mReqPermissions;

    private LinearLayout mListLayout;

    private final View.OnClickListener mOnCertainButtonClickListener;

    /**
     * Back presses and outside touches are both disabled, so the confirm button is the only way in
     * this class for the user to close the dialog.
     */
    PermissionDialog(Activity activity, String[] reqPermissions, View.OnClickListener onCertainButtonClickListener) {
        super(activity, R.style.style_permission_dialog);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        this.mActivity = activity;
        this.mReqPermissions = reqPermissions;

        this.mOnCertainButtonClickListener = onCertainButtonClickListener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog_layout);

        // initViews must run before initData, because initData adds rows to mListLayout, which
        // initViews looks up.
        initViews();
        initData();

        try {
            // 设置弹窗大小
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            final int ORIENTATION = mActivity.getResources().getConfiguration().orientation;
            // Landscape uses 70% of the width and 80% of the height, while portrait uses 90% by
            // 50%; for example, a 1080x1920 portrait screen gives 972x960. Any other orientation
            // keeps the window's default size.
            if (ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
                lp.width = (int) (dm.widthPixels * 0.7);
                lp.height = (int) (dm.heightPixels * 0.8);
            } else if (ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
                lp.width = (int) (dm.widthPixels * 0.9);
                lp.height = (int) (dm.heightPixels * 0.5);
            }

            window.setAttributes(lp);
        } catch (Exception e) {
            Log.e("ENJOY_GAME", "PermissionDialog onCreate Error => " + e, e);
        }
    }

    private void initViews() {
        mListLayout = findViewById(R.id.layout_list);
        TextView confirmBtn = findViewById(R.id.dialog_confirm_btn);
        // The callback runs before the activity reference is cleared and the dialog dismissed.
        // With a null listener, the button just closes the dialog.
        confirmBtn.setOnClickListener(v -> {
            if (PermissionDialog.this.mOnCertainButtonClickListener != null) {
                PermissionDialog.this.mOnCertainButtonClickListener.onClick(v);
            }
            mActivity = null;
            PermissionDialog.this.dismiss();
        });
    }

    private void initData() {
        // 图标着色
        final int TINT_COLOR_RGB = ContextCompat.getColor(mActivity, R.color.permission_dialog_img_color);
        int tintColorB = Color.blue(TINT_COLOR_RGB);
        int tintColorG = Color.green(TINT_COLOR_RGB);
        int tintColorR = Color.red(TINT_COLOR_RGB);
        // The matrix keeps each source channel and adds the tint color's red, green and blue
        // components as offsets, so each channel rises by that amount, capped at 255.
        float[] colorMatrix = {
                1, 0, 0, 0, tintColorR,
                0, 1, 0, 0, tintColorG,
                0, 0, 1, 0, tintColorB,
                0, 0, 0, 1, 1};
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

        // 动态生成权限布局
        String[] names = mActivity.getResources().getStringArray(R.array.permission_name);
        int[] icons = mActivity.getResources().getIntArray(R.array.permission_icon);
        String[] titles = mActivity.getResources().getStringArray(R.array.permission_title);
        String[] infos = mActivity.getResources().getStringArray(R.array.permission_info);
        for (int i = 0; i < icons.length; i++) {
            // 只有请求的权限，才显示在弹窗中
            String name = names[i];
            String title = titles[i];
            String info = infos[i];
            // Matching is by substring, so a catalogue name such as CAMERA matches a full request
            // string such as android.permission.CAMERA. The break adds each catalogue entry at
            // most once, even if several requests match it.
            for (String reqPermission : mReqPermissions) {
                if (reqPermission.contains(name)) {
                    View item = View.inflate(mActivity, R.layout.permission_list_item, null);

                    // The drawable id for row i comes from a TypedArray over the same array
                    // resource; icons above only supplies the row count.
                    TypedArray iconArray = mActivity.getResources().obtainTypedArray(R.array.permission_icon);
                    ((ImageView) item.findViewById(R.id.item_img)).setImageResource(iconArray.getResourceId(i, 0));
                    iconArray.recycle();
                    ((ImageView) item.findViewById(R.id.item_img)).setColorFilter(colorFilter);
                    ((TextView) item.findViewById(R.id.item_title)).setText(title);
                    ((TextView) item.findViewById(R.id.item_info)).setText(info);
                    mListLayout.addView(item);
                    break;
                }
            }
        }
    }
}
