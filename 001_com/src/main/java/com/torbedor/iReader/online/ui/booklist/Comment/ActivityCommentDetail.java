/*
 * Shows one comment as a header with its replies paged below, and lets the user reply to the root
 * comment or to one reply, like the comment, and delete it through a list dialog. handleResponse
 * parses the header into commentHead, seeds totalCount from its reply count and hands reply pages
 * to CommentDetailAdapter; a missing header switches the screen to a no-comment state. ReplyState
 * records whether the next input answers the root or a reply, and which parent id the replenish
 * container must use. finish returns the reply count, like count, id and deletion flag, which
 * ActivityComment reads in its result handler.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.torbedor.iReader.online.ui.booklist.detail.BaseDetailAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequester;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.online.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCommentDetail extends AbsActivityDetailLoadMore
{
    private LinearLayout headTopLayout;//headview属性
    /**
     * Replaces bookListId once the comment is missing or deleted, and is passed to the replenish
     * container with an empty name.
     */
    public static final String INVALID_ID = "invalidate";
    private TextView fromBookListTv;
    private TextView nameTv;
    private TextView timeTv;
    private TextView contentTv;
    private TextView commentCountTv;
    private TextView likeCountTv;
    private TextView emptyTextView;
    private AvatartFrameView avatarView;
    /**
     * Created only after super.onCreate returns, so it is null during the base class's onCreate.
     */
    private ReplyState replyState;
    private ViewReplenishContainer replenishContainer;
    private String commentId;
    private String bookListName;
    private String canAdd;
    /**
     * The default is overwritten by the extra in onCreate, which may be null; only "true", in any
     * letter case, shows the source book-list line in bindCommentHead.
     */
    private String isShowTitle = "false";
    private LinearLayout itemContainer;
    /**
     * Kept as the string "false" or "true" because finish sends it as "isDelete" and
     * ActivityComment compares it with "true".
     */
    private String isDeleted = "false";
    /**
     * Null until a response with a valid header is parsed; the like counter, decrementReplyCount
     * and finish all check it for null before use.
     */
    private BookComment commentHead;
    
    public class CommentDetailKeys
    {
        public static final String KEY_BOOK_ID = "book_id";
        public static final String KEY_NICK_NAME = "nick_name";
        public static final String KEY_BOOK_NAME = "book_name";
        public static final String KEY_AUTHOR = "author";
        public static final String EMPTY = "";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The extras are stored before super.onCreate because setLayout, initViews and
        // createAdapter read bookListId, bookListName and canAdd if the base class calls them from
        // its onCreate.
        Intent intent = getIntent();
        commentId = intent.getStringExtra("commentId");
        bookListName = intent.getStringExtra("bookListName");
        bookListId = intent.getStringExtra("bookListId");
        canAdd = intent.getStringExtra("canAdd");
        isShowTitle = intent.getStringExtra("isShowTitle");
        super.onCreate(savedInstanceState);
        replyState = new ReplyState();
        replyState.parentId = commentId;// 初始等于此条评论的id
        // replenishContainer is assigned in initViews, so this relies on setLayout having run
        // inside super.onCreate.
        replenishContainer.setParentId(replyState.parentId);
    }

    @Override
    protected void setLayout()
    {
        setContentView(R.layout.booklist_comment_detail);
        initViews();
    }

    @Override
    protected BaseDetailAdapter createAdapter()
    {
        // Stored in the base adapter field; handleResponse later casts it back to
        // CommentDetailAdapter to set the reply parent.
        adapter = new CommentDetailAdapter(this, null, CommentDetailKeys.EMPTY,bookListId);
        return adapter;
    }
    
    private void initViews()
    {
        avatarView = (AvatartFrameView) findViewById(R.id.comment_avatar_iv);
        avatarView.setImageResource(R.drawable.profile_default_avatar);
        nameTv = (TextView) findViewById(R.id.comment_name_tv);
        timeTv = (TextView) findViewById(R.id.comment_time_tv);
        contentTv = (TextView) findViewById(R.id.comment_content_tv);
        commentCountTv = (TextView) findViewById(R.id.comment_num_tv);
        likeCountTv = (TextView) findViewById(R.id.comment_like_num_tv);
        fromBookListTv = (TextView) findViewById(R.id.from_booklist_name_tv);
        // unusedView is a base-class field; it is reused as the no-comment view when the comment
        // is missing or deleted.
        unusedView = findViewById(R.id.booklist_channel_no_net);
        emptyTextView = (TextView)findViewById(R.id.default_tv);
        itemContainer = (LinearLayout)findViewById(R.id.booklist_comment_detail_item);
        headTopLayout =(LinearLayout)findViewById(R.id.comment_detail_head_top_ll);
        replenishContainer = (ViewReplenishContainer)findViewById(R.id.replenish_container_ll);
        // Uses the bookListId and bookListName read from the intent in onCreate.
        replenishContainer.setBookListIdAndName(bookListId, bookListName);
        //需要从intent获得是否有补充书籍权限
        if ("yes".equalsIgnoreCase(canAdd))
        {
            replenishContainer.setReplenishVisibility(View.VISIBLE);
        }
        else
        {
            replenishContainer.setReplenishVisibility(View.GONE);
        }
        itemContainer.setBackgroundColor(APP.getResources().getColor(R.color.color_common_window_background));
    }

    
    /**
     * Retargets the next input at the tapped reply. The state and parent id are set before input
     * starts, so whatever the container sends uses this reply's id; the hint becomes the reply
     * label followed by that user's name.
     */
    public void replyToReply(CommentWithReplies detail, int position)
    {
        //DO reply to sub comment
        replyState.parentId = detail.commentId;
        replyState.replyType = ReplyState.TYPE_REPLY;
        replyState.position = position;
        replenishContainer.setParentId(replyState.parentId);
        replenishContainer.setEditHit(APP.getString(R.string.booklist_detail_comment_reply)+" "+detail.userName);
        replenishContainer.startInputWithLoginCheck(true, true);
    }
    
    /**
     * Sends the target back to the root comment, so an input after replying to a reply again
     * answers the comment itself.
     */
    private void replyToRoot()
    {
        replenishContainer.startInputWithLoginCheck(true, true);
        replyState.parentId = commentId;
        replenishContainer.setParentId(replyState.parentId);
        replyState.replyType = ReplyState.TYPE_ROOT;
    }
    
    /**
     * Besides the base listener, the reply count and the header top both start a root reply, and
     * the like count sends a like request.
     */
    @Override
    protected void initScrollListener()
    {
        super.initScrollListener();
        //评论数触发输入事件
        commentCountTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                replyToRoot();
            };
        });    
        headTopLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                replyToRoot();
            };
        });
        
        likeCountTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //点赞
                BookListRequester request = new BookListRequester();
                // Only event type 5 with a non-null response is parsed. An empty "msg" means
                // success; otherwise the code "31201" shows the booklist_detail_has_do_like toast,
                // and any parse failure shows that same toast.
                request.likeComment(bookListId,commentId,new HttpCallback()
                {
                    @Override
                    public void onHttpEvent(int type, Object response)
                    {
                        switch (type)
                        {
                            case 5:
                                if (null != response)
                                {
                                    String ret = (String) response;
                                    try
                                    {
                                        JSONObject json = new JSONObject(ret);
                                        String msg = json.getString("msg");
                                        if ("".equalsIgnoreCase(msg))
                                        {
                                            //将评论点赞数+1，放到list中带回前一个界面
                                            APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                                            // Posted to the view so the label is updated on the UI
                                            // thread. The count is raised on commentHead itself so
                                            // finish carries it back, e.g. 7 becomes 8 and is sent
                                            // as "doLike".
                                            likeCountTv.post(new Runnable()
                                            {                                                
                                                @SuppressLint("")
                                                @Override
                                                public void run()
                                                {
                                                    if (commentHead != null)
                                                    {
                                                        commentHead.likeCount = ++commentHead.likeCount;
                                                        likeCountTv.setText(""+commentHead.likeCount);
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            String code = json.getString("code");
                                            if (code.equalsIgnoreCase("31201"))
                                            {
                                                APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                    }
                                    
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                
            };
        });

    }
    
    /**
     * Lowers the header's reply count by one but not below zero (3 gives 2, 0 stays 0) and updates
     * its label; totalCount is not changed here.
     */
    public void decrementReplyCount()
    {
        runOnUiThread(new Runnable()
        {
            
            @SuppressLint("")
            @Override
            public void run()
            {
                if (commentHead != null)
                {
                    commentHead.replyCount = ((commentHead.replyCount - 1) < 0) ? 0 : (commentHead.replyCount - 1);
                    commentCountTv.setText(""+commentHead.replyCount);
                }                
            }
        });
    }
    
    /**
     * The dialog has one entry, put under key 1; deletion runs only when the clicked item's id is
     * 1.
     */
    protected void showDeleteDialog(final BookComment book)
    {
        Map<Integer, String> data = new ArrayMap<Integer, String>();
        data.put(1, APP.getString(R.string.local_item_delete));
        mListDialogHelper = new ListDialogHelper(this, data);
        OnZYItemClickListener listener = new OnZYItemClickListener()
        {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id)
            {
                mListDialogHelper.updateView(position);
                switch ((int) id)
                {
                    case 1:
                    {
                        deleteComment(book);
                    }
                    break;

                    default:
                        break;
                }
            }
        };
        ZYDialog dialog = mListDialogHelper.buildDialog(this, listener);
        dialog.show();
    }
    
    /**
     * Acts only when the comment carries at least one replenish book, and sends the first book's
     * id to deleteReplenishBook; a comment with no books does nothing.
     */
    protected void deleteComment(BookComment book)
    {
        if (book != null)
        {
            ArrayList<BeanReplenishBook> list = book.books;
            if (list != null && list.size() > 0)
            {
                String bookId = list.get(0).mBookId;
                BookListRequester request = new BookListRequester();
                request.deleteReplenishBook(bookListId, bookId, new HttpCallback()
                {
                    @Override
                    public void onHttpEvent(int type, Object response)
                    {
                        switch (type)
                        {
                            // Event type 0 shows the failure toast. For type 5, code 0 means
                            // success and any other code shows the server's "msg"; a null response
                            // or unreadable JSON also shows the failure toast.
                            case 0:
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                                break;
                            case 5:
                                if (null != response)
                                {
                                    try
                                    {
                                        JSONObject json = new JSONObject((String) response);
                                        int code = json.getInt("code");
                                        if (code != 0)
                                        {
                                            String msg = json.getString("msg");
                                            APP.showToast(msg);
                                        }
                                        else
                                        {
                                            APP.showToast(APP
                                                    .getString(R.string.booklist_detail_delete_sucess));
                                            // Set before the UI reset is posted, so finish reports
                                            // the deletion even if the screen closes before that
                                            // runnable runs.
                                            isDeleted = "true";
                                            APP.getCurrHandler().post(new Runnable()
                                            {                                                
                                                @Override
                                                public void run()
                                                {
                                                    // Same teardown as for a missing comment: the list
                                                    // id is invalidated, the header and list are
                                                    // cleared, the no-comment text is shown and the
                                                    // container gets the invalid id.
                                                    bookListId = ActivityCommentDetail.INVALID_ID;
                                                    bookListName = CommentDetailKeys.EMPTY;
                                                    itemContainer.removeAllViews();
                                                    listView.setAdapter(null);
                                                    listView.setVisibility(View.GONE);
                                                    emptyTextView.setText(APP
                                                            .getString(R.string.booklist_detail_has_no_comment));
                                                    unusedView.setVisibility(View.VISIBLE);
                                                    replenishContainer.setBookListIdAndName(bookListId, bookListName);
                                                }
                                            });
                                        }

                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                                    }
                                }
                                else
                                {
                                    APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }
    
    /**
     * A null response is ignored, and any exception lands in the empty catch. The header is parsed
     * again and rebound on every page.
     */
    @Override
    protected void handleResponse(Object obj)
    {
        if (null != obj)
        {
            String ret = (String) obj;
            try
            {
                JSONObject json = new JSONObject(ret);
                JSONArray list = new JSONArray();
                String msg = json.getString("msg");
                if ("".equalsIgnoreCase(msg))
                {
                    json = json.optJSONObject("body");
                    JSONObject jsonHead = json.optJSONObject(CommentDetailKeys.EMPTY);
                    commentHead = BookListDetailParser.parseComment(jsonHead);
                    
                    // A null header means the comment could not be parsed from the body; the
                    // screen then switches to the no-comment state, and finish later sends no
                    // result.
                    if (commentHead == null) 
                    {
                        //评论不存在时显示空状态
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                bookListId = ActivityCommentDetail.INVALID_ID;
                                bookListName = CommentDetailKeys.EMPTY;
                                itemContainer.removeAllViews();
                                listView.setAdapter(null);
                                listView.setVisibility(View.GONE);
                                emptyTextView.setText(APP.getString(R.string.booklist_detail_has_no_comment));
                                unusedView.setVisibility(View.VISIBLE);
                                replenishContainer.setBookListIdAndName(bookListId, bookListName);
                            }
                        });
                    }
                    else 
                    {
                        // totalCount comes from the header's reply count, not from a separate
                        // count field.
                        totalCount = commentHead.replyCount;
                        bindCommentHead(commentHead);
                        list = json.optJSONArray("reply_list");
                        if (null != list)
                        {
                            int size = list.length();
                            // An empty reply_list only calls showEnd; the header bound above stays
                            // visible.
                            if (size == 0)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showEnd();
                                    }
                                });
                            }
                            else
                            {
                                // The whole body is parsed, not just the array; the result becomes
                                // the adapter's reply parent and its replies become the page data.
                                // A null bean throws here and ends in the catch.
                                CommentWithReplies bean = BookListDetailParser.parseCommentWithReplies(json);
                                ArrayList<CommentWithReplies> listData = bean.replies;
                                ((CommentDetailAdapter)adapter).setReplyParent(bean);
                                if (listData != null)
                                {
                                    showData(listData);
                                    addLoadedCount(listData.size());
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Runs on the UI thread and fills the header views; the source book-list line is shown and
     * linked only when isShowTitle is "true".
     */
    private void bindCommentHead(final BookComment commentHead)
    {
        runOnUiThread(new Runnable()
        {    
            @SuppressLint("")
            @Override
            public void run()
            {
            if (commentHead != null)
            {
                if ("true".equalsIgnoreCase(isShowTitle))
                {
                    fromBookListTv.setVisibility(View.VISIBLE);
                    fromBookListTv.setText(APP.getString(R.string.booklist_detail_from)+":"+bookListName);
                    fromBookListTv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            BookListNavigator.openOnlineBookList(ActivityCommentDetail.this, bookListId);
                        }
                    });
                }

                nameTv.setText(commentHead.userName);
                timeTv.setText(BookListUtils.formatDate(commentHead.time));
                contentTv.setText(commentHead.getContentWithBooks());
                commentCountTv.setText(""+commentHead.replyCount);
                likeCountTv.setText(""+commentHead.likeCount);

                // The avatar path is the image directory plus the user id. It is stored as the
                // view's tag so that a loaded bitmap is applied only if its cache key still equals
                // the current tag.
                String path = PATH.getImageSaveDir() + commentHead.userId;
                avatarView.setTag(R.id.bitmap_str_key, path);
                VolleyLoader.getInstance().get(commentHead.userId, path,
                        new ImageListener()
                {
                    @Override
                    public void onErrorResponse(ErrorVolley error)
                    {
                    }
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate)
                    {
                        // Invalid bitmaps and load errors are ignored, leaving the default avatar
                        // set in initViews.
                        if (!BitmapUtil.isInvalid(response.mBitmap))
                        {
                            if (response.mCacheKey.equals(avatarView.getTag(R.id.bitmap_str_key)))
                            {
                                avatarView.setImageBitmap(response.mBitmap);
                            }
                        }
                    }
                });
                avatarView.setFrame(commentHead.avatarFrame);
                }
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent)
    {
        // resultCode 1 passes the chosen book to the container whatever the requestCode was; the
        // requestCode switch then runs as well.
        switch (resultCode)
        {
            // 书籍选择结果处理
            case 1:
                replenishContainer.onBookSelected(intent);
                break;

            default:
                break;
        }
        // 回调处理
        switch (requestCode)
        {
            // 选择登录后返回
            case 28672:
                replenishContainer.onLoginResult(resultCode == RESULT_OK);
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void requestPage(int pageIndex, HttpCallback httpListener)
    {
        BookListRequester requester = new BookListRequester();
        // Reply pages are fetched by commentId, not by bookListId.
        requester.getCommentReplyDetail(commentId, pageIndex, httpListener);
    }
    
    @Override
    public void finish()
    {
        // With no header loaded, no result is set, so the caller gets RESULT_CANCELED with no data
        // and ActivityComment's null-intent check skips the update.
        if (commentHead != null)
        {
            Intent intent=new Intent();
            intent.putExtra("commentCount", commentHead.replyCount);
            intent.putExtra("doLike", commentHead.likeCount);
            intent.putExtra("commentId", commentHead.commentId);
            intent.putExtra("isDelete", isDeleted);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }
    
    /**
     * Restores the root target, clears the typed text and puts back the default input hint.
     */
    private void resetReplyInput()
    {
        replyState.reset();
        replenishContainer.setEtvText("");
        replenishContainer.setEditHit(APP.getString(R.string.booklist_detail_input_comment));
    }
 
    /**
     * A non-static inner class because reset reads the outer commentId; a new state targets the
     * root with position 0.
     */
    class ReplyState
    {
        static final int TYPE_ROOT = 1;
        static final int TYPE_REPLY = 2;
        void reset()
        {
            position = 0;
            parentId = commentId;
            replyType = TYPE_ROOT;
        }
        int position;
        String parentId ;
        int replyType = TYPE_ROOT;
    }

    @Override
    public void assembleToolbar()
    {
        // Only the title is set; unlike ActivityComment, no play-trend view is added.
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The keyboard is hidden on resume and restored on pause; the null checks cover calls made
        // before initViews has run.
        if (replenishContainer != null)
            replenishContainer.hideSoftKeyboard();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (replenishContainer != null)
            replenishContainer.restoreSoftKeyboard();
    }

    @Override
    public void onCustomMultiWindowChanged(boolean inMultiWindowMode) {
    	super.onCustomMultiWindowChanged(inMultiWindowMode);
    	// Multi-window changes are forwarded to the container only after it exists.
    	if (null != replenishContainer)
    		replenishContainer.setSoftKeyboardMultiWindow(inMultiWindowMode);
    }

}
