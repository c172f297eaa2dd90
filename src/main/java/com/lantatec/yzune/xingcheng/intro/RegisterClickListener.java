package com.lantatec.yzune.xingcheng.intro;

import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Holds the three inputs, their layouts, the activity and the button together, so one click
 * handler can read and update them. All references are fixed at construction.
 */
public final class RegisterClickListener implements View.OnClickListener {
    public final TextInputEditText firstInput;
    public final TextInputEditText secondInput;
    public final TextInputEditText thirdInput;
    public final TextInputLayout firstLayout;
    public final TextInputLayout secondLayout;
    public final TextInputLayout thirdLayout;
    public final RegisterActivity activity;
    public final MaterialButton button;

    public RegisterClickListener(TextInputEditText firstInput, TextInputEditText secondInput, TextInputEditText thirdInput, TextInputLayout firstLayout, TextInputLayout secondLayout, TextInputLayout thirdLayout, RegisterActivity activity, MaterialButton button) {
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
        this.firstLayout = firstLayout;
        this.secondLayout = secondLayout;
        this.thirdLayout = thirdLayout;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view goes last, after the captured fields. Inputs and layouts are positional
        // and same-typed, so keep this order in step with onRegisterClicked or a swap compiles
        // silently.
        RegisterActivity.onRegisterClicked(this.firstInput, this.secondInput, this.thirdInput, this.firstLayout, this.secondLayout, this.thirdLayout, this.activity, this.button, view);
    }
}
