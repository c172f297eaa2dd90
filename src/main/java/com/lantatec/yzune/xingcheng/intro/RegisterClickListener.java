/*
 * Captures the registration form's three text inputs, their three layouts, the activity and a
 * button at construction. On each click it hands them, with the clicked view, to
 * RegisterActivity.onSendCodeClicked, so all click handling happens there. The class keeps no
 * state beyond these final fields.
 */
package com.lantatec.yzune.xingcheng.intro;

import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class RegisterClickListener implements View.OnClickListener {
    public final TextInputEditText emailInput;
    public final TextInputEditText passwordInput;
    public final TextInputEditText confirmInput;
    public final TextInputLayout emailLayout;
    public final TextInputLayout passwordLayout;
    public final TextInputLayout confirmLayout;
    public final RegisterActivity activity;
    public final MaterialButton button;

    /**
     * Arguments are stored as given, with no checks. The button is kept apart from the view passed
     * at click time, so the two need not be the same widget.
     */
    public RegisterClickListener(TextInputEditText emailInput, TextInputEditText passwordInput, TextInputEditText confirmInput, TextInputLayout emailLayout, TextInputLayout passwordLayout, TextInputLayout confirmLayout, RegisterActivity activity, MaterialButton button) {
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.confirmInput = confirmInput;
        this.emailLayout = emailLayout;
        this.passwordLayout = passwordLayout;
        this.confirmLayout = confirmLayout;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view goes last, after the captured fields. Inputs and layouts are positional
        // and same-typed, so keep this order in step with onSendCodeClicked or a swap compiles
        // silently.
        RegisterActivity.onSendCodeClicked(this.emailInput, this.passwordInput, this.confirmInput, this.emailLayout, this.passwordLayout, this.confirmLayout, this.activity, this.button, view);
    }
}
