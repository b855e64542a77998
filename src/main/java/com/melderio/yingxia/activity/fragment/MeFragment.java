/*
 * Shows the signed-in user's profile summary (avatar, name, level title and note) from the local
 * user database, plus entries that open profile, project, timeline, favorite, draft and settings
 * screens. The uid and DAO are read in onCreate, before any view exists. The view is inflated once
 * and reused. The profile is read again on the first onCreateView, on every onStart and on each
 * refresh once the view exists.
 */
package com.melderio.yingxia.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragment;
import com.melderio.yingxia.activity.me.ReadMyDraftActivity;
import com.melderio.yingxia.activity.me.ReadMyFavoriteActivity;
import com.melderio.yingxia.activity.me.ReadMyProjectActivity;
import com.melderio.yingxia.activity.me.ReadMyTimelineActivity;
import com.melderio.yingxia.activity.me.ReadMyUserInfoActivity;
import com.melderio.yingxia.activity.others.SettingsActivity;
import com.melderio.yingxia.bean.UserInfo;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.LevelTitles;
import com.melderio.yingxia.util.Logger;

public class MeFragment extends MyBaseFragment implements View.OnClickListener {
    private RelativeLayout userInfoLayout;
    private ImageView avatarView;
    private TextView nameView;
    private TextView levelView;
    private TextView noteView;
    private TextView projectView;
    private TextView dynamicView;
    private TextView favoriteView;
    private TextView draftView;
    private TextView settingsView;

    /**
     * Kept across onCreateView calls so the layout and its click listeners are set up once.
     */
    private View rootView;

    private String userIdText;
    private UserInfo userInfo;
    private UserInfoDao userService;

    /**
     * Stays true until the first onCreateView; refresh uses it to avoid touching views that have
     * not been created.
     */
    private boolean needsInitialLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(getSelf(), "onCreate");

        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.debug(getSelf(), "onCreateView");

        // The reused view must be detached from its old parent first, because a View can have only
        // one parent and re-adding it throws IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_me_view, container, false);
            initViews(rootView);
        }

        if (needsInitialLoad) {
            needsInitialLoad = false;
            loadUserInfo();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(getSelf(), "onStart");

        // Runs on every start, so returning from the profile screens shows what is now stored
        // locally.
        loadUserInfo();
    }

    private void initData() {
        userIdText = AuthStorage.getUid(getActivity());
        userService = UserInfoDao.getInstance(getActivity());
    }

    private void initViews(View rootView) {
        userInfoLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_me_view_userinfo_layout_rl);
        userInfoLayout.setOnClickListener(this);

        avatarView = (ImageView) rootView.findViewById(R.id.fragment_me_view_userinfo_logo_imageview);
        nameView = (TextView) rootView.findViewById(R.id.fragment_me_view_userinfo_name_textview);
        levelView = (TextView) rootView.findViewById(R.id.fragment_me_view_userinfo_level_textview);
        noteView = (TextView) rootView.findViewById(R.id.fragment_me_view_userinfo_note_textview);

        projectView = (TextView) rootView.findViewById(R.id.fragment_me_view_my_project_textview);
        projectView.setOnClickListener(this);

        dynamicView = (TextView) rootView.findViewById(R.id.fragment_me_view_my_dynamic_textview);
        dynamicView.setOnClickListener(this);

        favoriteView = (TextView) rootView.findViewById(R.id.fragment_me_view_my_favorite_textview);
        favoriteView.setOnClickListener(this);

        draftView = (TextView) rootView.findViewById(R.id.fragment_me_view_my_draft_textview);
        draftView.setOnClickListener(this);

        settingsView = (TextView) rootView.findViewById(R.id.fragment_me_view_settings_textview);
        settingsView.setOnClickListener(this);
    }

    /**
     * Before the first onCreateView the views are null, so nothing is loaded here; the first view
     * creation will load instead.
     */
    public void refresh() {
        if (!needsInitialLoad) {
            loadUserInfo();
        }
    }

    /**
     * Reads only from the local database, with no network call. userIdText must be a decimal
     * number, since Long.valueOf throws NumberFormatException otherwise, including for null. With
     * no stored record, the views keep what they showed before.
     */
    private void loadUserInfo() {
        userInfo = userService.findByUid(Long.valueOf(userIdText));
        if (userInfo != null) {
            ImageLoaderUtils.displayAvatar(avatarView, userInfo.getHead_img());
            nameView.setText(userInfo.getName());
            levelView.setText(LevelTitles.getLevelTitle(userInfo.getLevel()));
            // The hint shows only while the note text is empty, e.g. when the user has not written
            // one.
            noteView.setHint(R.string.introduce_own_special_skill);
            noteView.setText(userInfo.getNote());
        }
    }

    @Override
    public void onClick(View v) {
        // Each entry opens its own screen through the host activity; clicks on any other id do
        // nothing.
        switch (v.getId()) {
            case R.id.fragment_me_view_userinfo_layout_rl:
                getActivity().startActivity(new Intent(getActivity(), ReadMyUserInfoActivity.class));
                break;
            case R.id.fragment_me_view_my_project_textview:
                getActivity().startActivity(new Intent(getActivity(), ReadMyProjectActivity.class));
                break;
            case R.id.fragment_me_view_my_dynamic_textview:
                getActivity().startActivity(new Intent(getActivity(), ReadMyTimelineActivity.class));
                break;
            case R.id.fragment_me_view_my_favorite_textview:
                getActivity().startActivity(new Intent(getActivity(), ReadMyFavoriteActivity.class));
                break;
            case R.id.fragment_me_view_my_draft_textview:
                getActivity().startActivity(new Intent(getActivity(), ReadMyDraftActivity.class));
                break;
            case R.id.fragment_me_view_settings_textview:
                getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }
    }
}
