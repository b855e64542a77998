/*
 * Base TextWatcher with empty beforeTextChanged and afterTextChanged, so subclasses need only
 * implement onTextChanged.
 */
package com.melderio.yingxia.listener;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher简单实现
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
