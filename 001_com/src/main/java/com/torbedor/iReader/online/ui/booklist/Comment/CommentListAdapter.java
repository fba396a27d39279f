/*
 * Binds top-level comments of a book list into rows showing author, time, content, reply and like
 * counts, and an avatar that loads asynchronously. Tapping the header or the reply count opens the
 * detail screen for that comment. Tapping the like count sends a like and raises the shown count
 * on success, and the comment owner's long press opens a menu whose delete item calls
 * deleteComment. Network results arrive through HttpCallback, and changes to items or views are
 * posted to a view or the current handler rather than made in the callback.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.BookListCommentNavigator;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.booklist.detail.BaseDetailAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequester;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends BaseDetailAdapter
{
    /**
     * bookListName and canAdd are only passed along when opening the detail screen.
     */
    private String bookListName;
    private String canAdd;
    /**
     * Kept with its concrete type so decrementCommentCount can be called after a delete.
     */
    private ActivityComment activity;
    private int paddingPx = Util.dipToPixelRounded(APP.getAppContext(), 17);

    /**
     * Holds the row's subviews, found once at inflate time and stored in the row's tag.
     */
    static class CommentViewHolder
    {
        private AvatartFrameView avatar;
        private TextView nameText;
        private TextView timeText;
        private TextView contentText;
        private TextView numText;
        private TextView likeNumText;
        private LinearLayout detailHeadLayout;
        private LinearLayout detailHeadTopLayout;
    }

    public CommentListAdapter(ActivityComment mContext, ArrayList allBooks, String bookListId, String bookListName, String canAdd)
    {
        super(mContext, allBooks, bookListId);
        this.bookListName = bookListName;
        this.canAdd = canAdd;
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
     * Returns the adapter's own items list, so changes made through it change what the adapter
     * shows.
     */
    public ArrayList<BookComment> getComments()
    {
        return items;
    }

    /**
     * Appends each non-null entry not already present by contains; null or empty input changes
     * nothing, and every element must be a BookComment or the cast throws.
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
            BookComment comment = (BookComment) allBooks.get(i);
            if (comment != null && !items.contains(comment))
            {
                items.add(comment);
            }
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        CommentViewHolder holder;
        if (convertView == null)
        {
            holder = new CommentViewHolder();
            view = inflater.inflate(R.layout.booklist_comment_item, null);
            holder.avatar = (AvatartFrameView) view.findViewById(R.id.comment_avatar_iv);
            holder.nameText = (TextView) view.findViewById(R.id.comment_name_tv);
            holder.timeText = (TextView) view.findViewById(R.id.comment_time_tv);
            holder.contentText = (TextView) view.findViewById(R.id.comment_content_tv);
            holder.numText = (TextView) view.findViewById(R.id.comment_num_tv);
            holder.likeNumText = (TextView) view.findViewById(R.id.comment_like_num_tv);
            holder.detailHeadLayout = (LinearLayout) view.findViewById(R.id.comment_detail_head_ll);
            holder.detailHeadTopLayout = (LinearLayout) view.findViewById(R.id.comment_detail_head_top_ll);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (CommentViewHolder) view.getTag();
        }

        // A null entry returns the view without binding.
        BookComment book = (BookComment) items.get(position);
        if (book == null)
        {
            return view;
        }
        holder.nameText.setText(book.userName);
        holder.timeText.setText(BookListUtils.formatDate(book.time));
        holder.contentText.setText(book.getContentWithBooks());
        // Counts are concatenated with an empty string to turn the ints into text.
        holder.numText.setText(book.replyCount + "");
        holder.likeNumText.setText(book.likeCount + "");

        // The default image goes in first so a recycled row does not keep the previous user's
        // picture while the new one loads.
        holder.avatar.setImageResource(R.drawable.profile_default_avatar);
        String filePath = PATH.getUsrHeadPicPath(book.userId);
        // The tag records which path this row now expects; a late response is compared against it.
        holder.avatar.setTag(R.id.bitmap_str_key, filePath);
        // The load is keyed by the user id and the head picture path; errors are ignored, so the
        // default image stays.
        VolleyLoader.getInstance().get(book.userId, filePath, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {

            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // only apply the bitmap if the view still shows the same user
                if (!BitmapUtil.isInvalid(response.mBitmap) && response.mCacheKey.equals(holder.avatar.getTag(R.id.bitmap_str_key)))
                {
                    holder.avatar.setImageBitmap(response.mBitmap);
                }

            }
        });
        // The frame is applied at once, independent of the image load.
        holder.avatar.setFrame(book.avatarFrame);

        bindListeners(holder, book, position);
        return view;
    }

    /**
     * Opens the comment detail from the current activity with the list id, comment id, list name,
     * canAdd and request code 4356.
     */
    private void openBookDetail(BookComment book)
    {
        BookListCommentNavigator.openCommentDetailForResult(APP.getCurrActivity(), bookListId, book.commentId, bookListName, canAdd, 4356);
    }

    private void bindListeners(final CommentViewHolder holder, final BookComment book, final int position)
    {
        // The header and the reply count both open the detail screen.
        holder.detailHeadTopLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                openBookDetail(book);
            }
        });
        holder.numText.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                openBookDetail(book);
            }
        });
        holder.likeNumText.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                likeComment(holder, book);
            }
        });

        // The options menu opens only when BookListUtils.isCommentOwner accepts the comment's
        // avatar and the account user name; returning true consumes the long press.
        holder.detailHeadTopLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(BookListUtils.isCommentOwner(book.avatar, Account.getInstance().getUserName())){
                    showOptionsDialog(book, position);
                }
                return true;
            }
        });

    }

    /**
     * Only event type 5 is handled; any other event gives no feedback.
     */
    private void likeComment(final CommentViewHolder holder, final BookComment book)
    {
        BookListRequester request = new BookListRequester();

        request.likeComment(bookListId, book.commentId, new HttpCallback()
        {
            @Override
            public void onHttpEvent(int actionType, Object obj)
            {

                switch (actionType)
                {
                    case 5:
                        if (obj != null)
                        {
                            String objStr = (String) obj;
                            try
                            {
                                JSONObject jsonObject = new JSONObject(objStr);
                                String status = jsonObject.getString("msg");
                                if ("OK".equalsIgnoreCase(status))
                                {
                                    APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
                                    // The count lives on the BookComment, so later rebinds keep
                                    // it; the update is posted to the like view's queue.
                                    holder.likeNumText.post(new Runnable()
                                    {
                                        @SuppressLint("SetTextI18n")
                                        @Override
                                        public void run()
                                        {
                                            book.likeCount += 1;
                                            holder.likeNumText.setText(book.likeCount + "");
                                        }
                                    });
                                }
                                else
                                {
                                    // A missing code makes getString throw, which lands in the
                                    // catch and shows the failure toast.
                                    String code = jsonObject.getString("code");
                                    // Only code "31201" shows the booklist_detail_has_do_like
                                    // message; any other non-OK code shows nothing.
                                    if (code.equalsIgnoreCase("31201"))
                                    {
                                        APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // A null-free body that is not valid JSON, or that lacks msg, ends
                                // here.
                                APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Builds a one-entry menu whose key 1 maps to delete, chosen by the clicked item's id.
     */
    protected void showOptionsDialog(final BookComment book, final int position) {
        Map<Integer, String> data = new ArrayMap<Integer, String>();
        data.put(1, APP.getString(R.string.local_item_delete));
        dialogHelper = new ListDialogHelper(context, data);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> adapterView, View view, int which, long id) {
                // Unlike the detail adapter, this passes the clicked index to the helper.
                dialogHelper.updateView(which);
                switch ((int) id) {
                    case 1:
                        deleteComment(book, position);
                        break;
                    default:
                        break;
                }
            }
        };
        dialogHelper.buildDialogSys(activity, listener).show();
    }

    /**
     * Sends the delete by bookListId and commentId. Code 0 posts the removal to the current
     * handler; another code shows the server's msg; a null body, a JSON error or event 0 shows the
     * failure toast.
     */
    protected void deleteComment(final BookComment book, final int position) {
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
                                        // The activity's count is lowered before the row is
                                        // removed.
                                        activity.decrementCommentCount();
                                        // The row is removed by the comment itself, so changes
                                        // to the list since the menu opened do not matter.
                                        items.remove(book);
                                        // Refresh after removal so the list drops the row.
                                        notifyDataSetChanged();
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
}
