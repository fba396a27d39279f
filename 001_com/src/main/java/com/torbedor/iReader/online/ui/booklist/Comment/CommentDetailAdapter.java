/*
 * Binds top-level comments of a book list into rows of a comment detail list, each row with its
 * nested replies. getView reuses a row through a holder and sets the time and content. bindReplies
 * then rebuilds the reply views, adding a load-more footer whenever replyTotal exceeds the replies
 * loaded so far, and bindActions wires the reply and delete gestures. The pages map, keyed by row
 * position, remembers the last reply page fetched for each row; the footer's click asks
 * BookListRequester for the next page and appends the result. Deletion runs showDeleteDialog and
 * then deleteReply, which edits either items or a parent's replies and keeps pages aligned with
 * row positions.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.online.ui.booklist.detail.BaseDetailAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequester;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseDetailAdapter for items, inflater, context, bookListId and dialogHelper, which
 * this class reads and replaces but does not declare.
 */
public class CommentDetailAdapter extends BaseDetailAdapter
{
    /**
     * Its replyList is searched by commentId to find the name a reply answers; while it is null,
     * such replies are shown with a blank name.
     */
    private CommentWithReplies replyParent;

    /**
     * Caches the row's subviews once at inflate time and rides in the row's tag, so recycled rows
     * skip findViewById.
     */
    static class CommentDetailViewHolder
    {
        private TextView timeText;
        private ImageView icon;
        private TextView contentText;
        private LinearLayout repliesContainer;
    }

    /**
     * 8dp rounded to pixels, computed once at class load from the app context; used as the top
     * margin of each reply and footer and as the reply text padding.
     */
    private static final int padding = Util.dipToPixelRounded(APP.getAppContext(), 8);
    /**
     * Four times padding, so 8dp gives a 32dp footer.
     */
    private static final int footHeight = padding * 4;
    private static final int replyPadding = Util.dipToPixelRounded(APP.getAppContext(), 6);
    /**
     * Row position to last reply page fetched for that row's comment; an entry starts at 1 when
     * the row first shows a footer and must be shifted whenever a row above it is removed.
     */
    private ArrayMap<Integer, Integer> pages = new ArrayMap<>();
    private ActivityCommentDetail activity;

    /**
     * The activity is kept with its concrete type so replyToReply and decrementReplyCount can be
     * called on it.
     */
    public CommentDetailAdapter(ActivityCommentDetail mContext, ArrayList allBooks, String commentId, String bookListId)
    {
        super(mContext, allBooks, bookListId);
        activity = mContext;
    }

    @Override
    public int getCount()
    {
        return super.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return super.getItemId(position);
    }

    /**
     * Reply views read this only when they are built, so rows already bound keep their text until
     * the next getView.
     */
    public void setReplyParent(CommentWithReplies bean)
    {
        replyParent = bean;
    }

    /**
     * Appends each non-null entry not already present by contains, in input order; null or empty
     * input leaves items untouched, and every element must be a CommentWithReplies or the cast
     * throws. No refresh is issued here.
     */
    @Override
    public void addItems(ArrayList allBooks)
    {
        if (allBooks == null || allBooks.isEmpty())
        {
            return;
        }
        if (items == null)
        {
            items = new ArrayList();
        }

        for (int i = 0; i < allBooks.size(); i++)
        {
            CommentWithReplies reply = (CommentWithReplies) allBooks.get(i);
            if (reply != null && !items.contains(reply))
            {
                items.add(reply);
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view;
        CommentDetailViewHolder holder;
        // A null convertView means a fresh inflate; otherwise the holder stored in the tag is
        // reused.
        if (convertView == null)
        {
            holder = new CommentDetailViewHolder();
            view = inflater.inflate(R.layout.booklist_comment_detail_item, null);
            holder.timeText = (TextView) view.findViewById(R.id.comment_time_tv);
            holder.icon = (ImageView) view.findViewById(R.id.comment_iv);
            holder.contentText = (TextView) view.findViewById(R.id.comment_content_tv);
            holder.repliesContainer = (LinearLayout) view.findViewById(R.id.child_coment_container_ll);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (CommentDetailViewHolder) view.getTag();
        }

        // A null entry returns the view without binding any text or listeners.
        final CommentWithReplies book = (CommentWithReplies) items.get(position);
        if (book == null)
        {
            return view;
        }
        holder.timeText.setText(BookListUtils.formatDate(book.time));
        // The author's name is prefixed to the content, giving "name : content".
        holder.contentText.setText(book.userName + " : " + book.getContentWithBooks());

        // Replies are rebuilt before listeners are attached; both use the same row position.
        bindReplies(holder, book, position);
        bindActions(holder, book, position);
        return view;
    }

    private void bindReplies(CommentDetailViewHolder holder, CommentWithReplies comment, int position)
    {
        // A recycled row still holds the reply views of the comment it showed before, so they are
        // cleared first.
        holder.repliesContainer.removeAllViews();
        // size counts only the replies loaded so far, while replyTotal is the full count; the gap
        // between them decides the footer below.
        int size = comment.replies.size();
        if (size > 0)
        {
            for (CommentWithReplies reply : comment.replies)
            {
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.topMargin = padding;
                holder.repliesContainer.addView(createReplyView(comment, reply, position), param);
            }
        }

        // more replies exist on the server than are loaded: add a "load more" footer
        if (comment.replyTotal > size)
        {
            LinearLayout.LayoutParams paramFoot = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramFoot.topMargin = padding;
            paramFoot.height = footHeight;
            holder.repliesContainer.addView(createLoadMoreFooter(comment, position, holder), paramFoot);

            // Existing entries are kept so a rebind does not reset progress; for example, the
            // first time row 3 shows a footer pages[3] becomes 1, so its first click requests page
            // 2.
            if (pages.get(position) == null)
            {
                pages.put(position, 1);
            }
        }
    }

    /**
     * Bumps the total and puts the reply first so it shows at the top; with 5 total and 3 loaded
     * it becomes 6 and 4, so a footer stays. The caller must refresh the list afterwards.
     */
    public void addReply(int position, CommentWithReplies reply)
    {
        CommentWithReplies comment = (CommentWithReplies) items.get(position);
        comment.replyTotal += 1;
        comment.replies.add(0, reply);
    }

    private LinearLayout createLoadMoreFooter(final CommentWithReplies comment, final int position, final CommentDetailViewHolder holder)
    {
        // The footer is inflated from the app context with its progress image hidden, leaving only
        // the text as the tap target.
        final LinearLayout footLayout = (LinearLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.booklist_channel_footerview, null);
        ImageView loadMoreProgress = (ImageView) footLayout.findViewById(R.id.load_more_progress);
        loadMoreProgress.setVisibility(View.GONE);

        footLayout.setTag(position);
        footLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An entry for this position exists because bindReplies puts one whenever it
                // builds a footer.
                int value = pages.get(position);
                value++;

                // The page is stored back only after replies are applied, so a failed or
                // unparsable request leaves the counter unchanged and the next click asks for the
                // same page again.
                final int page = value;
                BookListRequester request = new BookListRequester();
                request.getCommentReplyDetail(comment.commentId, page, new HttpCallback()
                {
                    @Override
                    public void onHttpEvent(int actionType, Object obj)
                    {
                        switch (actionType)
                        {
                            // Only event type 5 is handled; every other event is ignored without
                            // feedback.
                            case 5:
                                if (obj != null)
                                {
                                    String objStr = (String) obj;
                                    try
                                    {
                                        JSONObject jsonObject = new JSONObject(objStr);
                                        JSONArray jsonArray = new JSONArray();
                                        // getString throws when msg is absent, and that exception
                                        // ends in the catch below with nothing changed.
                                        String status = jsonObject.getString("msg");
                                        if ("OK".equalsIgnoreCase(status))
                                        {
                                            JSONObject json = jsonObject.optJSONObject("body");
                                            // A missing body leaves json null; the exception that
                                            // follows is also swallowed by the catch below.
                                            jsonArray = json.optJSONArray("reply_list");
                                            if (jsonArray != null)
                                            {
                                                int size = jsonArray.length();
                                                if (size == 0)
                                                {
                                                    // nothing more to load: shrink the total so the footer disappears
                                                    comment.replyTotal = comment.replies.size() > 0 ? comment.replies.size() : 0;
                                                    // For example, with 7 loaded and 12 total, an empty
                                                    // page sets the total to 7, so on refresh the
                                                    // condition replyTotal > size fails and the footer
                                                    // goes away.
                                                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            notifyDataSetChanged();
                                                        }
                                                    });
                                                    return;
                                                }
                                                // Parsing happens in the callback, while list
                                                // changes and the refresh are posted to the
                                                // application handler.
                                                final ArrayList<CommentWithReplies> list = BookListDetailParser.parseReplyList(jsonArray);
                                                IreaderApplication.getInstance().getHandler().post(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        if (list != null)
                                                        {
                                                            // Recording the page here keeps the counter in step
                                                            // with what was actually appended.
                                                            pages.put(position, page);
                                                            for (int i = 0; i < list.size(); i++)
                                                            {
                                                                CommentWithReplies reply = list.get(i);
                                                                // contains skips replies already held, so a page
                                                                // overlapping earlier ones adds only new entries.
                                                                if (reply != null && !comment.replies.contains(reply))
                                                                {
                                                                    comment.replies.add(reply);
                                                                }
                                                            }
                                                            notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                        }
                    }
                });
            }
        });
        // Styling is applied after the listener; text size 13 matches the reply views.
        footLayout.setBackgroundResource(R.drawable.booklist_comment_more_selector);
        TextView tv = (TextView) footLayout.findViewById(R.id.load_more_text);
        tv.setText(APP.getString(R.string.booklist_detail_load_more));
        tv.setTextSize(13);
        tv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        return footLayout;
    }

    /**
     * Builds a plain TextView per reply with its own tap and long-press handling; position is the
     * row of the top-level comment, not of the reply.
     */
    private TextView createReplyView(final CommentWithReplies parent, final CommentWithReplies reply, final int position)
    {
        final TextView textView = new TextView(APP.getAppContext());
        // When replyToUserId equals the parent's commentId, the reply answers the top comment
        // directly and shows as "name : content".
        if (parent.commentId.equals(reply.replyToUserId))
        {
            textView.setText(reply.userName + " : " + reply.getContentWithBooks());
        }
        else
        {
            // Otherwise the first entry in replyParent.replyList whose commentId matches
            // replyToUserId supplies the answered name, giving "name reply-word target : content";
            // with no match the target name is blank.
            String replyName = "";
            if (replyParent != null && replyParent.replyList != null)
            {
                for (CommentWithReplies bean : replyParent.replyList)
                {
                    if (reply.replyToUserId.equals(bean.commentId))
                    {
                        replyName = bean.userName;
                        break;
                    }
                }
            }
            textView.setText(reply.userName + " " + APP.getString(R.string.booklist_detail_comment_reply) + " " + replyName + " : " + reply.getContentWithBooks());
        }

        textView.setTextSize(13);
        textView.setPadding(padding, padding, padding, padding);
        // Fixed light-gray fill sets each reply apart from the top comment's text.
        textView.setBackgroundColor(Color.parseColor("#f5f5f5"));
        textView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap starts a reply to this reply, passing the row position of its top comment.
                activity.replyToReply(reply, position);
            }
        });

        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The menu opens only when BookListUtils.isCommentOwner accepts the reply's avatar
                // and the account user name; returning true consumes the press either way.
                if (BookListUtils.isCommentOwner(reply.avatar, Account.getInstance().getUserName())) {
                    // isChild true with the parent tells deleteReply to edit the parent's replies
                    // instead of items.
                    showDeleteDialog(reply, position, true, parent);
                }
                return true;
            }
        });

        return textView;
    }

    private void bindActions(final CommentDetailViewHolder holder, final CommentWithReplies book, final int position)
    {

        // Tapping the icon starts a reply to the top-level comment itself.
        holder.icon.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                activity.replyToReply(book, position);
            }
        });

        holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //show delete dialog
                if (BookListUtils.isCommentOwner(book.avatar, Account.getInstance().getUserName())) {
                    // isChild false sends deleteReply down the path that removes the whole row.
                    showDeleteDialog(book, position, false, null);
                }
                return true;
            }
        });

    }

    /**
     * Sends the delete by bookListId and commentId. Code 0 shows success and posts the local
     * removal to the current handler; any other code shows the server's msg; a null body, a JSON
     * error or event 0 shows the failure toast.
     */
    protected void deleteReply(final CommentWithReplies book, final int position, final boolean isChild, final CommentWithReplies parent) {
        BookListRequester request = new BookListRequester();
        request.deleteComment(bookListId, book.commentId, new HttpCallback() {
            @Override
            public void onHttpEvent(int i, Object o) {
                switch (i) {
                    case 5:
                        if (o == null) {
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject((String) o);
                            int code = json.getInt("code");
                            if (code == 0) {
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
                                APP.getCurrHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isChild) {
                                            // The row is found by the comment itself, so deletes
                                            // finished since the menu opened do not matter.
                                            int at = items.indexOf(book);
                                            // shift the loaded page numbers of the following items up by one
                                            pages.remove(at);
                                            // Keys above the removed row move down by one to match
                                            // positions after removal; for example at=2 with pages
                                            // {1:3, 2:1, 4:2} becomes {1:3, 3:2}.
                                            ArrayMap<Integer, Integer> shifted = new ArrayMap<>();
                                            for (Map.Entry<Integer, Integer> entry : pages.entrySet()) {
                                                int p = entry.getKey();
                                                int page = entry.getValue();
                                                if (p > at && p > 0) {
                                                    shifted.put(p - 1, page);
                                                } else {
                                                    shifted.put(p, page);
                                                }
                                            }
                                            pages = shifted;

                                            // The activity's count is lowered before the row
                                            // leaves items.
                                            activity.decrementReplyCount();
                                            // at is an int, so this removes by index.
                                            items.remove(at);
                                            notifyDataSetChanged();

                                        } else {
                                            // Total and loaded list both drop by one, so the
                                            // footer test keeps its result; 10 total with 4 loaded
                                            // becomes 9 and 3.
                                            parent.replyTotal -= 1;
                                            parent.replies.remove(book);
                                            notifyDataSetChanged();
                                        }

                                    }
                                });
                            } else {
                                String msg = json.getString("msg");
                                APP.showToast(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        }
                        break;
                    case 0:
                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        break;
                }
            }
        });

    }

    /**
     * Builds a one-entry menu whose key 1 maps to delete; the clicked item's id, not its index,
     * picks the action.
     */
    protected void showDeleteDialog(final CommentWithReplies book, final int position, final boolean isChild, final CommentWithReplies parent) {
        Map<Integer, String> data = new ArrayMap<Integer, String>();
        data.put(1, APP.getString(R.string.local_item_delete));
        dialogHelper = new ListDialogHelper(context, data);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> adapterView, View view, int which, long id) {
                // The helper gets the row position before the action runs.
                dialogHelper.updateView(position);
                switch ((int) id) {
                    case 1:
                        deleteReply(book, position, isChild, parent);
                        break;
                    default:
                        break;
                }
            }
        };
        // The dialog is built against the activity and shown at once.
        dialogHelper.buildDialogSys(activity, listener).show();
    }
}
