/*
 * Stand-in for the FormEditText widget of the android-form-edittext library, which no registry
 * here serves. It holds only what the app calls: a field that is required, so testValidity() is
 * false and puts an error on the field while it is empty.
 */
package com.andreabaccega.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class FormEditText extends EditText {

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean testValidity() {
        if (TextUtils.isEmpty(getText())) {
            setError("This field is required");
            return false;
        }
        return true;
    }
}
