package com.lantatec.yzune.xingcheng.intro;

/**
 * Every field is final and set once, so run() always passes the values captured at construction,
 * however long after that it executes.
 */
public final class PersonalInfoLoadProfileRunnable implements Runnable {
    public final String firstText;
    public final String secondText;
    public final String thirdText;
    public final PersonalInfoActivity activity;
    public final String fourthText;
    public final String fifthText;
    public final int number;

    public PersonalInfoLoadProfileRunnable(String firstText, String secondText, String thirdText, PersonalInfoActivity activity, String fourthText, String fifthText, int number) {
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.activity = activity;
        this.fourthText = fourthText;
        this.fifthText = fifthText;
        this.number = number;
    }

    @Override
    public final void run() {
        // Argument order must match applyProfile's parameters. The activity sits fourth, between
        // same-typed strings, so a swap would still compile.
        PersonalInfoActivity$loadProfile$1.applyProfile(this.firstText, this.secondText, this.thirdText, this.activity, this.fourthText, this.fifthText, this.number);
    }
}
