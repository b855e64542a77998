/*
 * Shows the community just created, read from the intent's serialized CommunityInfo, with its
 * logo, name and note. The enter button opens that community's article list, and any click, back
 * included, then closes this screen. onCreate fills the field that onClick reads, so the extra has
 * to be present before any view is bound.
 */
package com.melderio.yingxia.activity.create;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.ImageLoaderUtils;

/**
 * 创建圈子完成：显示新圈子，可以进入该圈子
 */
public class CreateCommunityFinishActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * extra: 新建的圈子,类型:CommunityInfo
     */
    public static final String COMMUNITY_INFO_EXTRA = "community_info";

    /**
     * Set once in onCreate from the extra and read again in onClick for the cid.
     */
    private CommunityInfo community;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_create_community_finish_view);
        community = (CommunityInfo) getIntent().getSerializableExtra(COMMUNITY_INFO_EXTRA);

        findViewById(R.id.create_create_community_finish_view_back_imageview).setOnClickListener(this);
        findViewById(R.id.create_create_community_finish_view_enter_button).setOnClickListener(this);
        ImageLoaderUtils.displayAvatar((ImageView) findViewById(R.id.create_create_community_finish_view_logo_imageview),
                community.getHead_img());
        ((TextView) findViewById(R.id.create_create_community_finish_view_name_textview)).setText(community.getName());
        ((TextView) findViewById(R.id.create_create_community_finish_view_note_textview)).setText(community.getNote());
    }

    @Override
    public void onClick(View v) {
        // Only the enter button navigates; the back image falls through to finish() alone.
        if (v.getId() == R.id.create_create_community_finish_view_enter_button) {
            ActivityNavigator.openCommunityArticles(getSelf(), community.getCid());
        }
        // Finishing after opening the articles takes this screen off the back stack, so Back from
        // the community does not return here.
        finish();
    }
}
