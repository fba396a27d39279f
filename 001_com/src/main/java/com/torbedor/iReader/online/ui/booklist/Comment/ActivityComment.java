/*
 * Shows the paged comment list of one book list and keeps a running comment total that it hands
 * back to its caller on close. Intent extras configure the adapter and the replenish container.
 * requestPage asks BookListRequester for a page through the supplied callback, and handleResponse
 * parses a page, switches between the list and the empty text, and appends the parsed comments.
 * When the detail screen returns under request code 4356, the comment is either removed with
 * totalCount lowered, or its reply and like counts are copied back; the adapter is then refreshed.
 * finish returns totalCount under "commentCount".
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetailLoadMore;
import com.torbedor.iReader.online.ui.booklist.detail.BaseDetailAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequester;
import com.torbedor.iReader.online.ui.booklist.detail.ViewCenterDrawableTV;
import com.torbedor.iReader.online.ui.booklist.detail.ViewReplenishContainer;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.HttpCallback;
import app.trends.AudioPlayEntryUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityComment extends AbsActivityDetailLoadMore
{
    /**
     * Kept with its concrete type so onActivityResult can reach getComments and notify the adapter
     * after a detail screen changes an entry.
     */
    private CommentListAdapter commentAdapter;
    private String bookListName;
    /**
     * Only the value "yes", in any letter case, shows the replenish input in setLayout; any other
     * value, including a missing extra (null), hides it.
     */
    private String canAdd;
    private ViewReplenishContainer replenishContainer;
    private ViewCenterDrawableTV emptyTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The extras are stored before super.onCreate so that createAdapter and setLayout, which
        // read bookListId, bookListName and canAdd, see them if the base class calls those methods
        // from its onCreate.
        Intent intent = getIntent();
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        canAdd = intent.getStringExtra("canAdd");
        super.onCreate(savedInstanceState);
        // replenishContainer is assigned only in setLayout, so this call relies on setLayout
        // having run inside super.onCreate.
        replenishContainer.setBookListIdAndName(bookListId, bookListName);
    }

    @Override
    protected BaseDetailAdapter createAdapter()
    {
        // The adapter starts with no data (null list); comments arrive later, page by page,
        // through showData.
        commentAdapter = new CommentListAdapter(this, null, bookListId, bookListName, canAdd);
        return commentAdapter;
    }

    @Override
    protected void handleResponse(Object obj)
    {
        // A null response is ignored. Any exception (obj not a String, malformed JSON, a missing
        // "msg" or "body") lands in the empty catch, so a bad page leaves the list and counts as
        // they were.
        if (null != obj)
        {
            String ret = (String) obj;
            try
            {
                JSONObject json = new JSONObject(ret);
                JSONArray list = new JSONArray();
                String msg = json.getString("msg");
                // The body is read only when "msg" is empty; a non-empty msg skips the whole page
                // without changing any view.
                if ("".equalsIgnoreCase(msg))
                {
                    json = json.optJSONObject("body");
                    // totalCount is overwritten with the server's count on every page; optInt
                    // gives 0 when "count" is absent.
                    totalCount = json.optInt("count");
                    list = json.optJSONArray("list");
                    if (null != list)
                    {
                        int size = list.length();
                        // A zero-length page swaps the list for the empty text and calls showEnd.
                        // View changes go through runOnUiThread so this method can be called from
                        // a non-UI thread.
                        if (size == 0)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listView.setVisibility(View.GONE);
                                    emptyTextView.setVisibility(View.VISIBLE);
                                    showEnd();
                                }
                            });
                        }
                        else
                        {

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listView.setVisibility(View.VISIBLE);
                                    emptyTextView.setVisibility(View.GONE);
                                }
                            });

                            
                            // The loaded count grows by the number of parsed comments; a null
                            // parse result adds nothing and leaves the loaded count unchanged.
                            ArrayList<BookComment> listData = BookListDetailParser.parseCommentList(list);
                            if (listData != null)
                            {
                                showData(listData);
                                addLoadedCount(listData.size());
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

    @Override
    protected void requestPage(int pageIndex, HttpCallback httpListener)
    {
        // A new requester is made per page and pageIndex is passed through unchanged.
        BookListRequester requester = new BookListRequester();
        requester.getCommentList(bookListId, pageIndex, httpListener);
    }
    
    @Override
    protected void setLayout()
    {
        setContentView(R.layout.booklist_comment);
        replenishContainer = (ViewReplenishContainer)findViewById(R.id.replenish_container_ll);
        emptyTextView = (ViewCenterDrawableTV)findViewById(R.id.comment_default_tv);
        //需要从intent获得是否有补充书籍权限
        if ("yes".equalsIgnoreCase(canAdd))
        {
            replenishContainer.setReplenishVisibility(View.VISIBLE);
        }
        else
        {
            replenishContainer.setReplenishVisibility(View.GONE);
        }
    }
    
    @Override
    protected void initScrollListener()
    {
        super.initScrollListener();
    }
    
    /**
     * Lowers totalCount by one with no lower bound and, once it is zero or below, shows the empty
     * text. It touches views directly, so it must be called on the UI thread.
     */
    public void decrementCommentCount()
    {
       totalCount-- ;
       updateEmptyState();
    }
    
    private void updateEmptyState()
    {
        // Only the empty direction is handled here; nothing in this class shows the list again
        // after it has been hidden, except a later non-empty page in handleResponse.
        if (totalCount <= 0)
        {
            listView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
            showEnd();
        }
    }

    @Override
    public void finish()
    {
        // RESULT_OK is always set, even when nothing changed, so the caller can take the current
        // count: 12 comments loaded and one deleted in the detail screen returns 11.
        Intent intent=new Intent();
        intent.putExtra("commentCount", totalCount);
        setResult(RESULT_OK, intent);
        super.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent)
    {
        // resultCode 1 hands the selected book to the replenish container whatever the requestCode
        // was; the requestCode switch below still runs afterwards, so both branches can act on one
        // result.
        switch (resultCode)
        {
            // 书籍选择结果处理
            case 1:
                replenishContainer.onBookSelected(intent);
                break;

            default:
                break;
        }
        //回调处理
        switch (requestCode)
        {
            case 4356:
                if (intent != null && null != intent)
                {
                    // These extras match what ActivityCommentDetail.finish puts: commentId,
                    // isDelete, commentCount and doLike.
                    String updateCommentId = intent.getStringExtra("commentId");
                    String isDelete = intent.getStringExtra("isDelete");
                    ArrayList<BookComment> comments = commentAdapter.getComments();
                    if (comments != null)
                    {
                        // Linear search by commentId; the first match wins. If the index stays -1,
                        // the comment is not among the loaded ones and nothing is changed or
                        // refreshed.
                        int index = -1;
                        for (int i = 0; i < comments.size(); i++)
                        {
                            BookComment comment = comments.get(i);
                            if (updateCommentId.equals(comment.commentId))
                            {
                                index = i;
                                break;
                            }
                        }
                        
                        if (-1 != index)
                        {
                            // The detail screen sends the string "true" when the comment was
                            // deleted there; the entry is then dropped locally and the total
                            // lowered. Otherwise both counts are copied back, and a missing extra
                            // becomes 0.
                            if ("true".equals(isDelete))
                            {
                                totalCount-- ;
                                comments.remove(index);
                            }
                            else
                            {
                                BookComment comment = comments.get(index);
                                int replyCount = intent.getIntExtra("commentCount",0);
                                int doLikeCount = intent.getIntExtra("doLike",0);
                                comment.likeCount = doLikeCount;
                                comment.replyCount = replyCount;
                            }
                            
                            if (commentAdapter != null)
                            {
                                commentAdapter.notifyDataSetChanged();
                            }
                            // Checked after removal, so deleting the last comment (totalCount 1 to
                            // 0) switches straight to the empty text.
                            updateEmptyState();
                        }
                    }
                }
                break;
                
            //选择登录后返回
            case 28672:
                replenishContainer.onLoginResult(resultCode == RESULT_OK);
                break;
            
            default:
                break;
        }
        // The base class sees the result only after the local handling above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void assembleToolbar()
    {
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_comment));
        mToolbar.setImmersive(true);
        
        // The play-trend indicator is sized from three dimension resources, tinted from the theme
        // title color, added to the toolbar and registered with AudioPlayEntryUtils.
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long), getResources()
                .getDimensionPixelSize(R.dimen.audio_play_trend_itempad), getResources().getDimensionPixelSize(
                R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addTrendsView(playTrendsView);
        AudioPlayEntryUtils.addView(playTrendsView);
    }    

    @Override
    protected void onResume()
    {
        super.onResume();
        // The keyboard is hidden on resume and restored on pause; the null checks cover lifecycle
        // calls made before setLayout has assigned the container.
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
    	if (null != replenishContainer) {
    		replenishContainer.setSoftKeyboardMultiWindow(inMultiWindowMode);
    	}
    }

    /**
     * Key names used for comment JSON fields; EMPTY is the empty-string constant.
     */
    public class CommentKeys
    {
        public static final String KEY_CONTENT = "content";
        public static final String KEY_TIME = "time";
        public static final String KEY_AVATAR = "avatar";
        public static final String KEY_AVATAR_FRAME = "avatarFrame";
        public static final String KEY_REPLY = "reply";
        public static final String KEY_REPLY_ALL = "reply_all";
        public static final String KEY_TITLE = "title";
        public static final String KEY_USER_NICK = "user_nick";//昵称
        public static final String KEY_USER_NAME = "user_name";
        public static final String KEY_AGREE = "agree";//赞
        public static final String KEY_PARENT = "parent";
        public static final String KEY_ADDITION_BOOKS = "addition_books";//补充的书籍数组
        public static final String EMPTY = "";
    }

}
