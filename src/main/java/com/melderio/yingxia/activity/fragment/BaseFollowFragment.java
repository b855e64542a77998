/*
 * Base for follow fragments: refresh does nothing and the unread count is 0 unless overridden.
 */
package com.melderio.yingxia.activity.fragment;

import com.melderio.yingxia.activity.base.MyBaseFragment;

public abstract class BaseFollowFragment extends MyBaseFragment {

    public void refresh() {
        // No-op by default.
    }

    public long getUnreadCount() {
        return 0;
    }

}
