package kr.co.sysavan.sspermission;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.View;

import kr.co.sysavan.cartown_android_googlemarket.R;

/** The permission notice: a message and one confirm button, which fires the given listener. */
public final class PermissionDialog extends Dialog {

    public PermissionDialog(Context context, View.OnClickListener onConfirm) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 24dp to pixels. For example, density 2.0 gives 48px; fractions are truncated.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(context);
        message.setText(R.string.permission_notice);
        layout.addView(message);

        Button confirm = new Button(context);
        // Tests find the button by this id.
        confirm.setId(R.id.permission_confirm);
        confirm.setText(R.string.permission_confirm);
        // The dialog does not dismiss itself on click. The listener has to close it.
        confirm.setOnClickListener(onConfirm);
        layout.addView(confirm);

        setContentView(layout);
    }
}
