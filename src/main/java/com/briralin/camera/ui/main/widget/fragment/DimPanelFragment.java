/*
 * Base dialog for the panels above. Subclasses supply a layout through getLayoutId, and
 * onCreateView wires the views with ids left_button and right_button to onClick, which routes to
 * overridable hooks; middle_button is routed too once a subclass registers it. The shown flag ties
 * showIn, dismissAllowingStateLoss and onDismiss together, so the DismissListener fires once per
 * showing. Cancels arrive through onCancel and are passed to both the PanelCallback and the
 * ActionListener.
 */
package com.briralin.camera.ui.main.widget.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.StatusBarHelper;
import com.briralin.camera.ui.main.activity.BaseActivity;

/**
 * 注意：提供的dialog有leftButton, rightButton两个按钮。leftButton的点击回调之后会直接dismiss，
 * 取消回调之后在可取消时也会直接dismiss，rightButton的点击回调不会dismiss。
 * 子类可以重写onLeftClick， onRightClick来处理自己的逻辑。
 */

public class DimPanelFragment extends DialogFragment implements View.OnClickListener {

    public interface ActionListener {

        void onCancelled(DialogFragment dialog);


        void onMiddleClick(DialogFragment dialog);
    }

    public interface PanelCallback {
        void onCancelled(DialogFragment dialog);

        void onLeftClick(DialogFragment dialog);

        void onRightClick(DialogFragment dialog);
    }

    public interface DismissListener {
        void onDismissed();
    }

    private PanelCallback callback;
    private DismissListener dismissListener;
    /**
     * Set true by showIn and when restored from saved state. The first dismissal clears it, so
     * later dismiss calls and the onDismiss that follows return early.
     */
    private boolean shown;
    private View leftButton;
    private View rightButton;
    private ActionListener actionListener;

    public void showIn(Activity activity) {
        // 如果当前的activity已经是被finish掉的,就直接返回
        if (activity.isFinishing())
            return;

        // 获取fragmentManager,然后进行真正的show.
        FragmentManager fm = activity.getFragmentManager();

        if (fm == null)
            return;

        // 先执行挂起的事务，再进行show
        fm.executePendingTransactions();

        // Pending transactions were run just before, so isAdded reflects an earlier showIn of this
        // same instance, and a second call shows nothing.
        if (!this.isAdded()) {

            shown = true;
            try {
                this.show(fm.beginTransaction(), null);
            } catch (IllegalStateException e) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(this, null);
                ft.commitAllowingStateLoss();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // When reached after dismissAllowingStateLoss has already cleared shown, this returns
        // without a second onDismissed. A dismissal that does not go through
        // dismissAllowingStateLoss clears shown here and notifies.
        if (!shown)
            return;
        shown = false;
        super.onDismiss(dialogInterface);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (!shown) {
            return;
        }
        shown = false;
        super.dismissAllowingStateLoss();
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CenterDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        leftButton = view.findViewById(R.id.left_button);
        rightButton = view.findViewById(R.id.right_button);
        if (leftButton != null) {
            leftButton.setOnClickListener(this);
        }
        if (rightButton != null) {
            rightButton.setOnClickListener(this);
        }
        //点击屏幕边缘可以关闭
        getDialog().setCanceledOnTouchOutside(true);
        //可取消时按返回键关闭
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent event) {
                boolean result = false;
                // Back is handled only while resumed and cancelable. It dismisses directly, so
                // onCancelled and its callbacks do not run for back.
                if (i == KeyEvent.KEYCODE_BACK && isResumed() && isCancelable()) {
                    dismissAllowingStateLoss();
                    result = true;
                }
                return result;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 所在的Activity需要沉浸式时，dialog也设置成全屏沉浸式展示。
        if (((BaseActivity)getActivity()).darkStatusBar) {
            StatusBarHelper statusBarHelper = new StatusBarHelper(getActivity());
            statusBarHelper.setTranslucent(true);
            statusBarHelper.setFullScreen(true);
        }

        // A non-null state means the dialog was recreated by the system. shown is set so the
        // dismissal below is not skipped, and the restored dialog closes instead of staying up.
        if (savedInstanceState != null) {
            shown = true;
            dismissAllowingStateLoss();
        }
    }

    /**
     * Returns 0 here; each subclass returns its layout, which onCreateView inflates.
     */
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelled();
    }

    protected void onCancelled() {
        if (this.callback != null) {
            // Both listeners are told before the dismissal, so they run while the fragment is
            // still added.
            this.callback.onCancelled(this);
        }
        if (actionListener != null) {
            actionListener.onCancelled(this);
        }
        if (isCancelable()) {
            dismissAllowingStateLoss();
        }
    }

    protected void onLeftClick() {
        if (this.callback != null) {
            this.callback.onLeftClick(this);
        }
        dismissAllowingStateLoss();
    }

    protected void onRightClick() {
        if (this.callback != null) {
            this.callback.onRightClick(this);
        }
    }

    /**
     * Only reached for a view with id middle_button whose click listener is this fragment;
     * subclasses register it themselves.
     */
    protected void onMiddleClick() {
        if (this.actionListener != null) {
            this.actionListener.onMiddleClick(this);
        }
    }

    public void setCallback(PanelCallback callback) {
        this.callback = callback;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:

                onLeftClick();
                break;

            case R.id.right_button:

                onRightClick();
                break;

            case R.id.middle_button:
                onMiddleClick();
                break;

            default:
                break;
        }

    }
}
