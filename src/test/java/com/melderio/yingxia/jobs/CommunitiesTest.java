package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertTrue;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.activity.find.FindCommunityActivity;

import org.junit.Test;

/** Jobs D1–D15: communities and posts. */
public class CommunitiesTest extends AppTest {

    @Test
    public void D2_findCommunities() {
        loginAs("13800000001", "张三");
        FindCommunityActivity a = open(FindCommunityActivity.class);
        assertTrue(visibleTexts(a.getWindow().getDecorView()).length() > 0);
    }
}
