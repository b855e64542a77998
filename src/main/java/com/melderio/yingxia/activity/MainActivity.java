/*
 * Hosts four bottom tabs (questions, follow, message, me) that swap fragments inside one
 * container, keeping tab selection, title and header buttons in step. onCreate registers the push
 * alias, sets currentTab to -1, binds views, shows stored red dots, registers a broadcast
 * receiver, requests the chat list and finally clicks the question tab. The receiver is given
 * MainHandler, which passes any Intent carried in msg.obj to handleAction. handleAction routes
 * each action to a fragment refresh or a red-dot update. Jump extras on the starting or a new
 * intent are read in onStart and onNewIntent to open a message sub-tab after short delays.
 */
package com.melderio.yingxia.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.account.LoginActivity;
import com.melderio.yingxia.activity.base.MyBaseFragmentActivity;
import com.melderio.yingxia.activity.fragment.FollowFragment;
import com.melderio.yingxia.activity.fragment.MeFragment;
import com.melderio.yingxia.activity.fragment.MessageFragment;
import com.melderio.yingxia.activity.fragment.QuestionFragment;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.receiver.YXBroadcastReceiver;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.LogoutCleaner;
import com.melderio.yingxia.service.PushManager;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.MessageState;
import com.melderio.yingxia.util.SortParams;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.ListDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.lang.ref.WeakReference;

public class MainActivity extends MyBaseFragmentActivity implements View.OnClickListener
{
    // 跳转参数
    public static final String EXTRA_JUMP_TYPE = "intent_jump_type";
    public static final int JUMP_TYPE_HOME = 0;
    /**
     * Has the same value 0 as JUMP_TYPE_HOME, so either constant hits the first case in
     * handleJumpIntent, which opens message sub-tab 0.
     */
    public static final int JUMP_TYPE_QUESTION = 0;
    public static final int JUMP_TYPE_FOLLOW = 1;

    /**
     * initViews stores these indices as view tags and tabClickListener reads them back;
     * showFragment, setTabSelected and updateTitle each switch on them.
     */
    private static final int TAB_QUESTION = 0;
    private static final int TAB_FOLLOW = 1;
    private static final int TAB_MESSAGE = 2;
    private static final int TAB_ME = 3;

    /**
     * The tags let showFragment find fragments the FragmentManager already holds, such as ones
     * restored after recreation, so they are reused instead of added again.
     */
    private static final String FRAGMENT_TAG_QUESTION = "question";
    private static final String FRAGMENT_TAG_FOLLOW = "follow";
    private static final String FRAGMENT_TAG_MESSAGE = "message";
    private static final String FRAGMENT_TAG_ME = "me";

	private YXBroadcastReceiver receiver;

    /**
     * -1 until a tab is chosen, so the first tab click always counts as a change; afterwards,
     * clicking the current tab does nothing.
     */
    private int currentTab;

    private TextView titleTextView;
    private ImageView sortImageView;
    private ImageView searchImageView;

    private LinearLayout questionTab;
    private RelativeLayout followTab;
    private RelativeLayout messageTab;
    private LinearLayout meTab;

    //通知显示控件
    private ImageView followNoticeImageView;
    /**
     * Both red dots start hidden; refreshMessageNotice and onFollowNoticeChanged toggle them
     * later.
     */
    private ImageView messageNoticeImageView;

    // Fragments
    private QuestionFragment questionFragment;
    private FollowFragment followFragment;
    private MessageFragment messageFragment;
    private MeFragment meFragment;

    // 消息处理器
    private MainHandler handler = new MainHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);
        Logger.debug(getSelf(), "onCreate");

        // initViews must run before refreshMessageNotice and the receiver, which touch the notice
        // views, and resetTab must run before the click below so that it counts as a tab change.
        initPush();
        resetTab();
        initViews();
        refreshMessageNotice();
        registerNoticeReceiver();
        loadNoticeCount();

        // The simulated click goes through tabClickListener; because currentTab is -1, it shows
        // the question fragment, selects its tab and sets the app-name title with sort and search
        // visible.
        questionTab.performClick();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Jumps are handled here as well as in onNewIntent; handleJumpIntent clears the intent
        // once it has used it, so a later onStart finds null and does nothing.
        handleJumpIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ImagePicker.unregisterReceiver(this, receiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(getSelf(), "onNewIntent");
        // Updating the stored intent means a later onStart sees this one, until handleJumpIntent
        // clears it.
        setIntent(intent);
        handleJumpIntent(intent);
    }

    /**
     * 初始化推送
     */
    private void initPush() {
        IUmengRegisterCallback callback = new IUmengRegisterCallback() {
            @Override
            public void onRegistered(String registrationId) {
                // The no-argument Handler binds to the looper of the thread that calls
                // onRegistered; the Runnable logs the push state and adds the uid alias again now
                // that registration has finished.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        PushAgent agent = PushAgent.getInstance(getApplicationContext());
                        boolean debugEnabled = agent.isEnabled();
                        boolean isRegistered = agent.isRegistered();
                        // 获取DeviceToken
                        String deviceToken = agent.getRegistrationId();
                        String debug = String.format("enabled:%s  isRegistered:%s  DeviceToken:%s", debugEnabled, isRegistered, StringUtils.toStringSafe(deviceToken));
                        Logger.info(getSelf(), debug);
                        PushManager.addAlias(getApplicationContext(), AuthStorage.getUid(getSelf()));
                    }
                });
            }
        };
        PushManager.enablePush(this, callback);
        // The alias is also added right away with the uid stored at this moment, not only inside
        // the registration callback.
        PushManager.addAlias(getApplicationContext(), AuthStorage.getUid(this));
    }

    /**
     * 重置标签
     */
    private void resetTab()
    {
        currentTab = -1;
    }

    /**
     * 初始化视图
     */
    private void initViews()
    {
        // 标题相关
        titleTextView = (TextView)findViewById(R.id.content_view_main_top_layout_title_textview);
        sortImageView = (ImageView)findViewById(R.id.content_view_main_top_layout_sort_imageview);
        searchImageView = (ImageView)findViewById(R.id.content_view_main_top_layout_search_imageview);
        sortImageView.setOnClickListener(this);
        searchImageView.setOnClickListener(this);

        // 底部标签相关
        questionTab = (LinearLayout)findViewById(R.id.content_view_main_bottom_layout_question_ll);
        followTab = (RelativeLayout)findViewById(R.id.content_view_main_bottom_layout_follow_rl);
        messageTab = (RelativeLayout)findViewById(R.id.content_view_main_bottom_layout_message_rl);
        meTab = (LinearLayout)findViewById(R.id.content_view_main_bottom_layout_me_ll);
        questionTab.setOnClickListener(tabClickListener);
        followTab.setOnClickListener(tabClickListener);
        messageTab.setOnClickListener(tabClickListener);
        meTab.setOnClickListener(tabClickListener);
        questionTab.setTag(TAB_QUESTION);
        followTab.setTag(TAB_FOLLOW);
        messageTab.setTag(TAB_MESSAGE);
        meTab.setTag(TAB_ME);

        // 消息通知
        followNoticeImageView = (ImageView)findViewById(R.id.content_view_main_bottom_layout_follow_notice_imageview);
        messageNoticeImageView = (ImageView)findViewById(R.id.content_view_main_bottom_layout_message_notice_imageview);
        followNoticeImageView.setVisibility(View.GONE);
        messageNoticeImageView.setVisibility(View.GONE);
    }

    private void clearTabSelection()
    {
        questionTab.setSelected(false);
        followTab.setSelected(false);
        messageTab.setSelected(false);
        meTab.setSelected(false);
    }

    private void setTabSelected(int tabIndex)
    {
        // Unknown indices select nothing; callers run clearTabSelection first, so only the given
        // tab ends up selected.
        switch (tabIndex) {
            case TAB_QUESTION:
                questionTab.setSelected(true);
                break;
            case TAB_FOLLOW:
                followTab.setSelected(true);
                break;
            case TAB_MESSAGE:
                messageTab.setSelected(true);
                break;
            case TAB_ME:
                meTab.setSelected(true);
                break;

            default:
                break;
        }
    }

    /**
     * 切换Tab
     *
     * @param tabIndex 标签Index，自定义，主要使用
     *                TAB_QUESTION,TAB_FOLLOW,TAB_MESSAGE,TAB_ME
     */
    private void showFragment(int tabIndex)
    {
        // All hide, add and show steps go into this one transaction, so a tab switch is applied as
        // a single change.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        // After recreation the cached fields are null, so any fragment the manager still holds is
        // recovered by tag before hiding; this keeps a second copy from being added.
        if (questionFragment == null) questionFragment = (QuestionFragment) fm.findFragmentByTag(FRAGMENT_TAG_QUESTION);
        if (followFragment == null) followFragment = (FollowFragment) fm.findFragmentByTag(FRAGMENT_TAG_FOLLOW);
        if (messageFragment == null) messageFragment = (MessageFragment) fm.findFragmentByTag(FRAGMENT_TAG_MESSAGE);
        if (meFragment == null) meFragment = (MeFragment) fm.findFragmentByTag(FRAGMENT_TAG_ME);
        hideFragments(fm, trans);

        switch (tabIndex) {
            case TAB_QUESTION:
                // 问题
                if (questionFragment == null)
                {
                    questionFragment = new QuestionFragment();
                    // Each fragment is added lazily on its first visit, and later switches only
                    // hide and show it, so every fragment keeps its state between tabs.
                    trans.add(R.id.main_view_fragment_container, questionFragment, FRAGMENT_TAG_QUESTION);
                }
                trans.show(questionFragment);
                break;
            case TAB_FOLLOW:
                // 关注
                if (followFragment == null)
                {
                    followFragment = new FollowFragment();
                    trans.add(R.id.main_view_fragment_container, followFragment, FRAGMENT_TAG_FOLLOW);
                }
                trans.show(followFragment);
                break;
            case TAB_MESSAGE:
                // 消息
                if (messageFragment == null)
                {
                    messageFragment = new MessageFragment();
                    trans.add(R.id.main_view_fragment_container, messageFragment, FRAGMENT_TAG_MESSAGE);
                }
                trans.show(messageFragment);
                break;
            case TAB_ME:
                // 我
                if (meFragment == null)
                {
                    meFragment = new MeFragment();
                    trans.add(R.id.main_view_fragment_container, meFragment, FRAGMENT_TAG_ME);
                }
                trans.show(meFragment);
                break;

            default:
                break;
        }
        // The commit also works after state has been saved, for example from a delayed Runnable;
        // the cost is that this change can be lost if the activity is later restored.
        trans.commitAllowingStateLoss();
    }

    /**
     * 隐藏所有Fragments
     */
    private void hideFragments(FragmentManager fm, FragmentTransaction trans)
    {
        // A fragment is hidden only when the field is set and the manager can also find its tag,
        // so a cached field the manager no longer holds is skipped.
        if (questionFragment != null && fm.findFragmentByTag(FRAGMENT_TAG_QUESTION) != null)
        {
            trans.hide(questionFragment);
        }
        if (followFragment != null && fm.findFragmentByTag(FRAGMENT_TAG_FOLLOW) != null)
        {
            trans.hide(followFragment);
        }
        if (messageFragment != null && fm.findFragmentByTag(FRAGMENT_TAG_MESSAGE) != null)
        {
            trans.hide(messageFragment);
        }
        if (meFragment != null && fm.findFragmentByTag(FRAGMENT_TAG_ME) != null)
        {
            trans.hide(meFragment);
        }
    }

    /**
     * 更新标题
     */
    private void updateTitle(int tabIndex)
    {
        // 默认不显示按钮
        titleTextView.setText("");
        sortImageView.setVisibility(View.GONE);
        searchImageView.setVisibility(View.GONE);

        switch (tabIndex)
        {
            case TAB_QUESTION:
                titleTextView.setText(getString(R.string.app_name));
                sortImageView.setVisibility(View.VISIBLE);
                searchImageView.setVisibility(View.VISIBLE);
                break;
            case TAB_FOLLOW:
                titleTextView.setText(getString(R.string.follow));
                break;
            case TAB_MESSAGE:
                titleTextView.setText(getString(R.string.message));
                break;
            case TAB_ME:
                titleTextView.setText(getString(R.string.me));
                break;

            default:
                break;
        }
    }

    /**
     * 打开消息Fragment
     * @param type 消息页子标签序号
     */
    private void openMessageTab(final int type)
    {
        // Performs the same switch steps as tabClickListener, but without the analytics event, and
        // only when another tab is active.
        if (currentTab != TAB_MESSAGE)
        {
            // 如果当前不是消息Tab，切换到消息Tab
            currentTab = TAB_MESSAGE;
            clearTabSelection();
            showFragment(currentTab);
            setTabSelected(currentTab);
            updateTitle(currentTab);
        }

        // 延迟打开相应Tab，
        // 防止此时messsageFragment还未创建
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 切换下面的消息通知Tab
                messageFragment.selectTab(type);
            }
        }, 100);
    }

    /**
     * 注册通知接收器
     */
    private void registerNoticeReceiver() {
        // 注册广播接收器
        receiver = new YXBroadcastReceiver(handler);

        // Every action handleAction tests for is registered here, so a new branch there also needs
        // a matching addAction line.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.melderio.yingxia.ACTION_FIND_NEW_VERSION_NOTICE");
        iFilter.addAction("com.melderio.yingxia.ACTION_CLEAR_NEW_VERSION_NOTICE");
        iFilter.addAction("com.melderio.yingxia.ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE");
        iFilter.addAction("com.melderio.yingxia.ACTION_KILL_MAINACTIVITY");
        iFilter.addAction("com.melderio.yingxia.ACTION_PUBLISH_QUESTION");
        iFilter.addAction("com.melderio.yingxia.ACTION_UPDATE_QUESTION");
        iFilter.addAction("com.melderio.yingxia.ACTION_DELETE_QUESTION");
        iFilter.addAction("com.melderio.yingxia.ACTION_JOIN_COMMUNITY");
        iFilter.addAction("com.melderio.yingxia.ACTION_QUIT_COMMUNITY");
        iFilter.addAction("com.melderio.yingxia.ACTION_FOLLOW_QUESTION");
        iFilter.addAction("com.melderio.yingxia.ACTION_UNFOLLOW_QUESTION");
        iFilter.addAction("com.melderio.yingxia.ACTION_FOLLOW_TOPIC");
        iFilter.addAction("com.melderio.yingxia.ACTION_UNFOLLOW_TOPIC");
        iFilter.addAction("com.melderio.yingxia.ACTION_NEW_FOLLOW_NOTICE");
        iFilter.addAction("com.melderio.yingxia.ACTION_FOLLOW_NOTICE_CHANGED");
        iFilter.addAction("com.melderio.yingxia.ACTION_NEW_ABOUTME_MESSAGE_NOTICE");
        iFilter.addAction("com.melderio.yingxia.ACTION_CLEAR_ABOUTME_MESSAGE_NOTICE");
        iFilter.addAction("com.melderio.yingxia.ACTION_NEW_PRIVATELETTER_MESSAGE_NOTICE");
        iFilter.addAction("com.melderio.yingxia.ACTION_PRIVATELETTER_MESSAGE_NOTICE_CHANGED");
        iFilter.addAction("com.melderio.yingxia.ACTION_USER_LEVEL_UP");
        AppBroadcasts.registerReceiver(this, receiver, iFilter);
    }

    /**
     * 处理跳转参数
     */
    private void handleJumpIntent(Intent intent)
    {
        if (intent != null)
        {
            // -1 means no jump was requested; values other than 0 and 1 clear the intent but start
            // no jump.
            int type = intent.getIntExtra(EXTRA_JUMP_TYPE, -1);

            if (type != -1) {
                // Clearing the intent makes the jump happen once: the next onStart reads a null
                // intent and returns at once.
                setIntent(null);

                switch (type)
                {
                    case JUMP_TYPE_HOME:
                        // 打开消息页第一个子标签
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openMessageTab(0);
                            }
                        }, 100);
                        break;
                    case JUMP_TYPE_FOLLOW:
                        // 打开消息页第二个子标签
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openMessageTab(1);
                            }
                        }, 100);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static class MainHandler extends Handler
    {
        WeakReference<MainActivity> activity;

        MainHandler(MainActivity mainActivity)
        {
            activity = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Messages without an Intent payload are ignored, and the activity is checked for null
            // because the weak reference can be cleared once the activity is gone.
            if (msg.obj != null && msg.obj instanceof Intent)
            {
                MainActivity mainActivity = activity.get();
                if (mainActivity != null) {
                    mainActivity.handleAction((Intent) msg.obj);
                }
            }
        }
    }

    /**
     * 处理广播事件的主逻辑
     */
    private void handleAction(Intent act)
    {
        String action = act.getAction();

        // Each action string here must match one added in registerNoticeReceiver; actions that
        // match no branch fall through and do nothing.
        if (action.equals("com.melderio.yingxia.ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE"))
        {
            // token过期或token有错
            showForcedLogoutDialog();
        }
        else if (action.equals("com.melderio.yingxia.ACTION_KILL_MAINACTIVITY")) {
            // Lets another component close the main screen by broadcast.
            this.finish();
        }
        else if (action.equals("com.melderio.yingxia.ACTION_PUBLISH_QUESTION")) {
            refreshQuestions();
        }
        else if (action.equals("com.melderio.yingxia.ACTION_UPDATE_QUESTION")) {
            refreshQuestions();
        }
        else if (action.equals("com.melderio.yingxia.ACTION_DELETE_QUESTION")) {
            // Only a delete that carries a question id reloads the list; a missing id, read as -1,
            // is ignored.
            long deleted = act.getLongExtra("question_id", -1);
            if (deleted != -1) {
                refreshQuestions();
            }
        }
        /*----关注，留言通知推送广播信息处理----*/
        else if (action.equals("com.melderio.yingxia.ACTION_JOIN_COMMUNITY")) {
            CommunityInfo info = (CommunityInfo)act.getSerializableExtra("community_info");
            // These broadcasts are dropped until the follow tab has been created by a first visit
            // or found by tag, because followFragment stays null until then.
            if (followFragment != null && info != null) {
                followFragment.onCommunityChanged(info);
            }
        }
        else if (action.equals("com.melderio.yingxia.ACTION_QUIT_COMMUNITY")) {
            CommunityInfo info = (CommunityInfo)act.getSerializableExtra("community_info");
            if (followFragment != null && info != null) {
                followFragment.onCommunityRemoved(info.getCid());
            }
        }
        else if (action.equals("com.melderio.yingxia.ACTION_FOLLOW_QUESTION")) {
            QuestionInfo info = (QuestionInfo)act.getSerializableExtra("question_info");
            if (followFragment != null && info != null) {
                followFragment.onQuestionChanged(info);
            }
        }
        else if (action.equals("com.melderio.yingxia.ACTION_UNFOLLOW_QUESTION")) {
            long qid = act.getLongExtra("question_id", -1);
            // A missing question id (-1) or an absent follow fragment skips the removal.
            if (followFragment != null && qid != -1) {
                followFragment.onQuestionRemoved(qid);
            }
        }
        else if (action.equals("com.melderio.yingxia.ACTION_FOLLOW_TOPIC")) {
            TopicInfo info = (TopicInfo)act.getSerializableExtra("topic_info");
            if (followFragment != null && info != null) {
                followFragment.onTopicChanged(info);
            }
        }
        else if (action.equals("com.melderio.yingxia.ACTION_UNFOLLOW_TOPIC")) {
            long tid = act.getLongExtra("topic_id", -1);
            if (followFragment != null && tid != -1) {
                followFragment.onTopicRemoved(tid);
            }
        }
        else if (action.equals("com.melderio.yingxia.ACTION_NEW_FOLLOW_NOTICE")) {
            // follow_type_index selects the follow sub-tab; when it is absent, -1 skips the
            // refresh.
            int tab = act.getIntExtra("follow_type_index", -1);
            if (tab != -1) {
                onNewFollow(tab);
            }
        }
        else if (action.equals("com.melderio.yingxia.ACTION_FOLLOW_NOTICE_CHANGED")) {
            int tab = act.getIntExtra("follow_type_index", -1);
            if (tab != -1) {
                onFollowNoticeChanged(tab);
            }
        }
        else if (action.equals("com.melderio.yingxia.ACTION_NEW_ABOUTME_MESSAGE_NOTICE")) {
            // Recomputes the red dots from stored message state first, then lets the message
            // fragment reload its about-me list if it exists.
            refreshMessageNotice();
            if (messageFragment != null) {
                // refresh sub ui
                messageFragment.refreshAboutMe();
            }
        }
        else if (action.equals("com.melderio.yingxia.ACTION_CLEAR_ABOUTME_MESSAGE_NOTICE")) {
            refreshMessageNotice();
        }
        else if (action.equals("com.melderio.yingxia.ACTION_NEW_PRIVATELETTER_MESSAGE_NOTICE")) {
            refreshMessageNotice();
            if (messageFragment != null) {
                // refresh sub ui
                messageFragment.refreshPrivate();
            }
        }
        else if (action.equals("com.melderio.yingxia.ACTION_PRIVATELETTER_MESSAGE_NOTICE_CHANGED")) {
            refreshMessageNotice();
        }
        else if (action.equals("com.melderio.yingxia.ACTION_USER_LEVEL_UP")) {
            // A level-up only reaches the me tab once that fragment exists.
            if (meFragment != null) {
                meFragment.refresh();
            }
        }
    }

    /**
     * 显示排序对话框
     */
    private void showSortDialog()
    {
        // 显示列表选择框
        String[] types = getResources().getStringArray(R.array.question_sort_type_array);
        // position indexes the sort type array; SortParams maps it to both the analytics event and
        // the field passed to setOrderBy. Nothing happens without a question fragment.
        ListDialog.show(this, R.string.choose_sort_type, types, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 按照选中的排序规则排序
                if (questionFragment != null)
                {
                    AnalyticsEvents.onEvent(getSelf(), SortParams.getSortLogEvent(position));
                    questionFragment.setOrderBy(SortParams.getSortField(position));
                }
            }
        });
    }

    /**
     * 显示强制退出对话框
     */
    private void showForcedLogoutDialog()
    {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.prompt);
        builder.setMessage(R.string.your_account_forced_to_logoff);

        // Quit clears login data, tells analytics the process is being killed, and then ends the
        // process with System.exit(0).
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LogoutCleaner.performLogoutCleanup(getSelf());
                MobclickAgent.onKillProcess(getSelf());
                System.exit(0);
            }
        });

        builder.setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                relogin();
            }
        });

        ConfirmDialog dialog = builder.create();
        // The dialog cannot be cancelled, so the user has to choose quit or re-login.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 重新登录
     */
    private void relogin()
    {
        // Clears login data and announces logout by broadcast, then starts LoginActivity.
        // CLEAR_TOP removes activities above an existing LoginActivity; this activity finishes
        // either way.
        LogoutCleaner.performLogoutCleanup(getSelf());

        // 跳转登录界面
        sendBroadcast(new Intent("com.melderio.yingxia.ACTION_LOGOUT_SUCCESS"));
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Requests up to 20 chats for the stored uid; success broadcasts a private-message change,
     * while failures and errors are ignored and leave the red dots as they were.
     */
    private void loadNoticeCount() {
        ContentValues param = new ContentValues();
        param.put("uid", AuthStorage.getUid(this));
        param.put("count", 20);
        ChatService.loadChatList(this, param, new ApiCallback() {

            @Override
            public void onSuccess(Object data) {
                AppBroadcasts.sendPrivateMessageChanged(getSelf());
            }

            @Override
            public void onFailure(String message) {
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * 刷新问题列表
     */
    private void refreshQuestions() {
        // reloadIfReady decides inside the fragment whether to reload; here the call is only
        // skipped when the question tab has never been created.
        if (questionFragment != null) {
            questionFragment.reloadIfReady();
        }
    }

    /**
     * 收到新的关注消息
     */
    private void onNewFollow(int index) {
        if (followFragment != null) {
            followFragment.refreshTab(index);
        }
    }

    /**
     * 关注小红点改变
     */
    private void onFollowNoticeChanged(int index) {
        if (followFragment != null) {
            // Re-reads the sub-tab's unread count into its notice, then shows the bottom follow
            // dot only when getTotalUnread is above 0: a total of 3 shows it, 0 hides it.
            long unread = followFragment.getTabUnread(index);
            followFragment.setTabNotice(index, unread);

            // 总的小红点显示
            long total = followFragment.getTotalUnread();
            followNoticeImageView.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 刷新消息小红点
     */
    private void refreshMessageNotice() {
        // About-me state is a stored flag, while private letters count as new when the stored chat
        // time is above 0; with the flag false and time 0 the dot is hidden, and any positive time
        // shows it.
        boolean newAtme = MessageState.hasNewAboutMeMessage(getSelf());
        long time = MessageState.getChatFriendTime(getSelf());
        boolean newPrivate = (time > 0);

        if (messageNoticeImageView != null) {
            int visibility = (newAtme || newPrivate) ? View.VISIBLE : View.GONE;
            messageNoticeImageView.setVisibility(visibility);
        }

        if (messageFragment != null) {
            // Sub-tab 0 gets 1 or 0 from the flag, and sub-tab 1 gets the raw time value.
            long aboutmeNotice = newAtme ? 1 : 0;
            messageFragment.setTabNotice(0, aboutmeNotice);
            messageFragment.setTabNotice(1, time);// time>0则显示小红点;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = false;
        // On back key down the app goes home through ActivityNavigator instead of to the
        // superclass, so default back handling does not run on that event; all other key events go
        // to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            ActivityNavigator.goHome(getSelf());
            consumed = true;
        }
        else {
            consumed = super.dispatchKeyEvent(event);
        }
        return consumed;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.content_view_main_top_layout_search_imageview:
                AnalyticsEvents.onEvent(getSelf(), "homepage_search_cli");
                ActivityNavigator.openSearch(getSelf());
                break;
            case R.id.content_view_main_top_layout_sort_imageview:
                AnalyticsEvents.onEvent(getSelf(), "homepage_sort_cli");
                showSortDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 底部标签点击
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the Integer tag set in initViews; choosing the message tab logs an analytics
            // event on every click, even when it is already current.
            int tabIndex = (Integer)v.getTag();

            if (tabIndex == TAB_MESSAGE)
            {
                AnalyticsEvents.onEvent(getSelf(), "message_tab_click");
            }

            // Tab switching runs only on a change, in the order clear selection, show fragment,
            // mark tab, update title.
            if (currentTab != tabIndex)
            {
                currentTab = tabIndex;
                clearTabSelection();
                showFragment(currentTab);
                setTabSelected(currentTab);
                updateTitle(currentTab);
            }
        }
    };
}
