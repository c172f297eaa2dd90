/*
 * Holds one profile's seven values and, when run, passes them unchanged and in constructor order
 * to PersonalInfoProfileApplier.applyProfile, so the call can be made after construction.
 */
package com.lantatec.yzune.xingcheng.intro;

public final class PersonalInfoLoadProfileRunnable implements Runnable {
    public final String username;
    public final String realName;
    public final String email;
    public final PersonalInfoActivity activity;
    public final String avatar;
    public final String createdAt;
    public final int id;

    public PersonalInfoLoadProfileRunnable(String username, String realName, String email, PersonalInfoActivity activity, String avatar, String createdAt, int id) {
        this.username = username;
        this.realName = realName;
        this.email = email;
        this.activity = activity;
        this.avatar = avatar;
        this.createdAt = createdAt;
        this.id = id;
    }

    /**
     * Nothing is reset after a run, so each run forwards the same captured values and running it
     * twice applies them twice.
     */
    @Override
    public final void run() {
        PersonalInfoProfileApplier.applyProfile(this.username, this.realName, this.email, this.activity, this.avatar, this.createdAt, this.id);
    }
}
