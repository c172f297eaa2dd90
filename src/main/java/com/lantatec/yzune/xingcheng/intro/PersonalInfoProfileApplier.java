// The profile's UI-thread step, called by PersonalInfoLoadProfileRunnable.
package com.lantatec.yzune.xingcheng.intro;

import android.widget.TextView;

import com.lantatec.yzune.xingcheng.R;
import com.lantatec.yzune.xingcheng.utils.UserManager;

public final class PersonalInfoProfileApplier {
    /**
     * Fills five text views of the given activity, so the activity must already have set its
     * layout for the lookups to find them.
     */
    public static void applyProfile(String username, String realName, String email, PersonalInfoActivity activity, String avatar, String createdAt, int id) {
        ((TextView) activity.findViewById(R.id.tv_username)).setText(username);
        ((TextView) activity.findViewById(R.id.tv_real_name)).setText(realName);
        ((TextView) activity.findViewById(R.id.tv_email)).setText(email);
        ((TextView) activity.findViewById(R.id.tv_avatar)).setText(avatar);
        ((TextView) activity.findViewById(R.id.tv_created_at)).setText(createdAt);
        // Only a positive id is stored, so the 0 used for a missing id leaves any user id already
        // saved unchanged.
        if (id > 0) {
            UserManager.INSTANCE.saveUserId(activity, id);
        }
    }
}
