/*
 * Compound view that inflates the signature editing layout into itself. It hands out its EditText
 * so callers can prefill and read the entered signature.
 */
package com.briralin.camera.ui.community.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.StringUtils;

public class ChangeSignView extends RelativeLayout {

    /**
     * Assigned in inflateLayout from the view with id edit; it is public so callers read the text
     * from it directly.
     */
    public EditText editText;

    public ChangeSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChangeSignView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        inflateLayout();
        initListeners();
    }


    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.change_sign_layout, this, true);

        editText = (EditText) findViewById(R.id.edit);



    }

    private void initListeners() {

    }


    /**
     * Only a non-empty signature is written; null or empty keeps the current text.
     */
    public void setDefaultValue(String defaultSign) {
       if (!StringUtils.isEmpty(defaultSign)) {
           editText.setText(defaultSign);
       }
    }
}
