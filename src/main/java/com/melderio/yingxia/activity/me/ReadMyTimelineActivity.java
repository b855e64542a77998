/*
 * Shows the signed-in user's own activity timeline as a paged list of posts, requests and
 * solutions, and keeps loaded rows in step with post edits and deletions broadcast elsewhere in
 * the app. onCreate builds the views, reads the user id, registers a broadcast receiver and
 * requests the first page of 20 entries. Scrolling then fires the paging callback, which asks for
 * the next page using the id of the last entry in the timelines list, the same list the adapter
 * was built over. Broadcasts reach TimelineHandler, which passes each intent to handleIntent, and
 * that method finds the matching post entry and rewrites or removes it.
 */
package com.melderio.yingxia.activity.me;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.ExtraInfo;
import com.melderio.yingxia.bean.TimelineInfo;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.receiver.YXBroadcastReceiver;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.melderio.yingxia.service.AppBroadcasts;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity serves as both the back button's click listener and the loading layout's retry
 * listener, so a retry re-runs the first-page request.
 */
public class ReadMyTimelineActivity  extends  MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener{
  

    private NetworkLoadingLayout loadingLayout;
    private ImageView backImageView;	
    private PagingListView listView;    
    private TimelineAdapter adapter;   
    /**
     * Given to the adapter at construction; getArticleIndex, handleIntent and the paging callback
     * index into it by position.
     */
    private ArrayList<TimelineInfo> timelines = new ArrayList<TimelineInfo>();
    /**
     * Sent as both uid and user_id in every timeline request; loadUserId fills it before the first
     * request.
     */
    private String userId;
    
    private YXBroadcastReceiver receiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.me_read_my_timeline_view);
    
        // Order matters: the request callbacks use loadingLayout and listView, and the request
        // parameters use userId, so views and id must be ready before loadTimelines runs.
        initViews();     
        loadUserId();
        registerReceivers();
        
        this.loadingLayout.showLoading();
        this.loadTimelines(); 
    }    
    
    @Override
    protected void onResume() {
        super.onResume();        
    }    
    
    @Override
    protected void onPause() {       
        super.onPause();
    }

    @Override
    protected void onDestroy() {       
        super.onDestroy();       
        // Hands over the receiver created in registerReceivers so it can be unregistered when the
        // activity is destroyed.
        ImagePicker.unregisterReceiver(this, this.receiver);
    }
    
    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.me_read_my_timeline_view_back_imageview);
        backImageView.setOnClickListener(this);
          
        listView = (PagingListView) findViewById(R.id.me_read_my_timeline_view_paginglistview);
        adapter = new TimelineAdapter(this, timelines);
        listView.setAdapter(adapter);
        // Paging stays off until a page's has_more flag is passed to onFinishLoading.
        listView.setHasMoreItems(false);
        listView.setPagingableListener(loadMoreListener);
        listView.setOnItemClickListener(itemClickListener);        
        loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }    
    
    private void loadUserId() {
        this.userId = AuthStorage.getUid(this);
    }
        
    private void registerReceivers() {          
        // The handler keeps only a weak reference to the activity, so a pending broadcast does not
        // hold a destroyed activity in memory.
        this.receiver = new YXBroadcastReceiver(new TimelineHandler(this));
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melderio.yingxia.ACTION_UPDATE_ARTICLE");
        filter.addAction("com.melderio.yingxia.ACTION_DELETE_ARTICLE");
        AppBroadcasts.registerReceiver(this, this.receiver, filter);
    } 
    
    /**
     * Update intents replace only the subtitle inside the entry's JSON content and then redraw the
     * list; delete intents remove the row through the adapter. Any other action does nothing.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();       
  
        if (action.equals("com.melderio.yingxia.ACTION_UPDATE_ARTICLE")) {
            Article article = (Article) intent.getSerializableExtra("article");
            // Only publish_article entries can match, so an update for a post that is not in the
            // loaded pages is ignored.
            int position = getArticleIndex(article.getId());
            if (position != -1) {
                // The row shows the post's text as the entry's subtitle.
                ExtraInfo extraInfo = JsonUtils.readBean(timelines.get(position).getContent(), ExtraInfo.class);
                extraInfo.setSubtitle(article.getContent());
                timelines.get(position).setContent(JsonUtils.writeBeanToJson(extraInfo));
                adapter.notifyDataSetChanged();
            }
        } else if (action.equals("com.melderio.yingxia.ACTION_DELETE_ARTICLE")) {
            // A missing article_id extra falls back to -1L.
            int position = getArticleIndex(intent.getLongExtra("article_id", -1L));
            if (position != -1) {
                adapter.removeItem(position);
            }
        }
    }  

    /**
     * The position of the publish_article entry for this post, or -1 when the timeline holds none.
     */
    private int getArticleIndex(long articleId) {
        // Linear scan that parses each publish_article entry's JSON again, so cost grows with the
        // number of loaded entries; when ids repeat, the first match wins.
        for (int i = 0; i < timelines.size(); i++) {
            if (timelines.get(i).getContent_type().equals("publish_article")) {
                ExtraInfo extraInfo = JsonUtils.readBean(timelines.get(i).getContent(), ExtraInfo.class);
                if (extraInfo != null && extraInfo.getId() == articleId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * First page: 20 entries and no before_id. A non-empty result shows the list and passes
     * has_more to it, an empty result shows the empty state, and a failure or error shows the
     * error state, whose retry calls this method again.
     */
    private void loadTimelines() {
        ContentValues params = new ContentValues();
        params.put("uid", this.userId);
        params.put("user_id", this.userId);
        params.put("count", 20);
        UserApi.getTimeline(this, params, new ApiCallback() {
            @Override
            @SuppressWarnings({ "unchecked", "unused" })
            public void onSuccess(Object data) {
                HashMap<String, Object> map = (HashMap<String, Object>)data;
                ArrayList<TimelineInfo> tmpTimelines = (ArrayList<TimelineInfo>)map.get("timelines");
                boolean has_more = (Boolean)map.get("has_more");               
                // Counting through CollectionUtils means a missing list is treated like an empty
                // one here.
                if (CollectionUtils.size(tmpTimelines) > 0) {
                    loadingLayout.showContent();                        
                    listView.onFinishLoading(has_more, tmpTimelines);
                } else {                    
                    loadingLayout.showEmpty();
                }              
            }
            @Override
            public void onFailure(String message) {
                loadingLayout.showError();             
            }
            @Override
            public void onError(int code, String message) {
                ToastUtils.show2(getSelf(), message);
                loadingLayout.showError();
            }
        });     
    }

    /**
     * tid is the id of the last loaded entry, sent as before_id. For example, if the last row has
     * id 1234, the request asks for 20 entries before 1234.
     */
    private void loadMoreTimelines(long tid) {
        ContentValues params = new ContentValues();
        params.put("uid", this.userId);
        params.put("user_id", this.userId);
        params.put("before_id", tid);        
        params.put("count", 20);
        UserApi.getTimeline(this, params, new ApiCallback() {
            @Override
            @SuppressWarnings({ "unchecked", "unused" })
            public void onSuccess(Object data) {
                HashMap<String, Object> map = (HashMap<String, Object>)data;
                ArrayList<TimelineInfo> tmpTimelines = (ArrayList<TimelineInfo>)map.get("timelines");
                boolean has_more = (Boolean)map.get("has_more");                
                listView.onFinishLoading(has_more, tmpTimelines);
            }
            @Override
            public void onFailure(String message) {
                // Failure keeps has_more true so that scrolling can trigger another attempt; the
                // loading layout stays on the content view.
                listView.onFinishLoading(true, null);
            }
            @Override
            public void onError(int code, String message) {
                ToastUtils.show2(getSelf(), message);
                listView.onFinishLoading(true, null);
            }
        });     
    }
    
    private PagingListView.Pagingable loadMoreListener = new PagingListView.Pagingable() {
        @Override
        public void onLoadMoreItems() {
            int size = timelines.size();
            if (size > 0) {
                // This is the entry's id, not its creation time.
                long t_create = timelines.get(size-1).getId();  
                loadMoreTimelines(t_create);
            } else {
                // With nothing loaded there is no id to page from, so paging is switched off.
                listView.onFinishLoading(false, null);
            }            
        }
    };
 
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {           
            Adapter adapter = parent.getAdapter();
            TimelineInfo timelineInfo = (TimelineInfo)adapter.getItem(position);            
            String content_type = timelineInfo.getContent_type();
            
            // Rows whose content does not parse, or whose type is not one of the three publish
            // types, open nothing.
            ExtraInfo extraInfo = JsonUtils.readBean(timelineInfo.getContent(), ExtraInfo.class);            
            if (extraInfo != null) {
                if (content_type.equals("publish_article")) {
                    // The id in the parsed content, not the timeline entry id, names the target
                    // screen.
                    ActivityNavigator.openArticleById(getSelf(), extraInfo.getId());
                } else if (content_type.equals("publish_question")) {
                    ActivityNavigator.openQuestionDetail(getSelf(), extraInfo.getId());
                } else if (content_type.equals("publish_answer")) {
                    ActivityNavigator.openAnswerInfo(getSelf(), extraInfo.getId());
                }                
            }    
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.me_read_my_timeline_view_back_imageview:
            this.finish();
            break;
        default:
            break;
        }        
    }
     
    @Override
    public void onRetryClick(View view) {
        loadTimelines();
    }
    
    private class TimelineAdapter extends PagingBaseAdapter<TimelineInfo> {
        private Context context;

        public TimelineAdapter(Context context, ArrayList<TimelineInfo> timelines) {
            super(timelines);
            this.context = context;
        }
 
        @Override
        public int getCount() {
            return CollectionUtils.size(this.items); 
        }

        @Override
        public Object getItem(int position) {           
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids shift when a row is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TimelineInfo timeline = (TimelineInfo)this.getItem(position);
            String content_type = timeline.getContent_type();            
            // Only the three publish types with non-null content get a filled row view.
            if (timeline.getContent() != null) {                
                if (content_type.equals("publish_article")) {
                    return this.buildArticleView(convertView, timeline, position, parent);
                } else if (content_type.equals("publish_question")) {
                    return this.buildQuestionView(convertView, timeline, position, parent);
                } else if (content_type.equals("publish_answer")) {
                    return this.buildAnswerView(convertView, timeline, position, parent);
                }
            }           
            return new View(this.context);
        }       

        private View buildArticleView(View convertView, TimelineInfo timeline, int position, ViewGroup parent) {
            // Each build method follows the same pattern: get a holder for its own layout, set a
            // fixed Chinese label and the relative creation time, then fill the text fields from
            // the parsed content.
            ViewHolder viewHolder = ViewHolder.get(this.context, convertView, null, R.layout.listview_item_dynamic_article, position);
            viewHolder.setText(R.id.listview_item_title_textview, "发布了帖子");
            // t_create is formatted by the seconds-based relative formatter.
            viewHolder.setText(R.id.listview_item_create_time_textview, DateUtils2.formatRelativeSeconds(timeline.getT_create())); 
            
            ExtraInfo extraInfo = JsonUtils.readBean(timeline.getContent(), ExtraInfo.class);
            if (extraInfo != null) {
                // Post rows show the title as the source line and the subtitle as the text;
                // handleIntent rewrites that subtitle when a post is edited.
                viewHolder.setText(R.id.listview_item_source_textview, extraInfo.getTitle());
                viewHolder.setText(R.id.listview_item_text_textview, extraInfo.getSubtitle());
            } 
            return viewHolder.getConvertView();
        } 
        
        private View buildQuestionView(View convertView, TimelineInfo timeline, int position, ViewGroup parent) {
            ViewHolder viewHolder = ViewHolder.get(this.context, convertView, null, R.layout.listview_item_dynamic_question, position);
            viewHolder.setText(R.id.listview_item_title_textview, "发起了需求");
            viewHolder.setText(R.id.listview_item_create_time_textview, DateUtils2.formatRelativeSeconds(timeline.getT_create())); 
            
            ExtraInfo extraInfo = JsonUtils.readBean(timeline.getContent(), ExtraInfo.class);
            if (extraInfo != null) {              
                // Request rows show only the title.
                viewHolder.setText(R.id.listview_item_text_textview, extraInfo.getTitle());
            } 
            return viewHolder.getConvertView();
        } 
       
        private View buildAnswerView(View convertView, TimelineInfo timeline, int position, ViewGroup parent) {
            ViewHolder viewHolder = ViewHolder.get(this.context, convertView, null, R.layout.listview_item_dynamic_answer, position);
            viewHolder.setText(R.id.listview_item_title_textview, "添加了方案");
            viewHolder.setText(R.id.listview_item_create_time_textview, DateUtils2.formatRelativeSeconds(timeline.getT_create())); 
            
            ExtraInfo extraInfo = JsonUtils.readBean(timeline.getContent(), ExtraInfo.class);
            if (extraInfo != null) {              
                // Solution rows show both the title and the subtitle.
                viewHolder.setText(R.id.listview_item_text_textview, extraInfo.getTitle());
                viewHolder.setText(R.id.listview_item_detail_textview, extraInfo.getSubtitle());
            } 
            return viewHolder.getConvertView();
        } 
    }
    
    /**
     * Static, so the handler holds no implicit reference to the activity; it reaches the activity
     * only through activityRef.
     */
    private static class TimelineHandler extends Handler {
        WeakReference<ReadMyTimelineActivity> activityRef;

        public TimelineHandler(ReadMyTimelineActivity activity) {
            activityRef = new WeakReference<ReadMyTimelineActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only Intent payloads are handled. If the activity has already been collected, the
            // message is dropped.
            if (msg.obj != null && msg.obj instanceof Intent) {
                ReadMyTimelineActivity activity = activityRef.get();
                if (activity != null) {
                    activity.handleIntent((Intent) msg.obj);
                }
            }
        }
    };
}
