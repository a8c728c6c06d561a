/*
 * Caps the length of text in an input field and shows a toast when input has to be cut. It can
 * also warn about non-digit characters.
 */
package com.synenia.castscreen.screenshare.setting;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.ToastUtils;

public class MaxTextLengthFilter implements InputFilter {
    private int mMaxLength;
    private Context context;
    private boolean isOnlyNumb = false;

    public MaxTextLengthFilter(Context context, int maxLength) {
        this.context = context;
        mMaxLength = maxLength;
        isOnlyNumb = false;
    }

    public MaxTextLengthFilter(Context context, int maxLength, boolean isOnlyNumb) {
        this.context = context;
        mMaxLength = maxLength;
        this.isOnlyNumb = isOnlyNumb;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // 获得文本框中可以输入的字数，该字数可以为负，数字小于等于0，光标无法移动。
        int keep = mMaxLength - (dest.length() - (dend - dstart));
        if (keep < (end - start)) {
            ToastUtils.showToast(context, context.getResources().getString(R.string.str_toast_too_length, mMaxLength));
        }

        if (keep <= 0) {
            return "";
        } else if (keep >= end - start) {
            // With isOnlyNumb set, a toast is shown for each non-digit character, but the input is
            // still kept because null is returned below.
            if (isOnlyNumb && end > 0 && end > start) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        ToastUtils.showToast(context, context.getResources().getString(R.string.str_toast_only_number));
                    }
                }
            }
            return null;// 不截取全部保留。
        } else {
            return source.subSequence(start, start + keep);// 截取可保留的。
        }
    }
}
