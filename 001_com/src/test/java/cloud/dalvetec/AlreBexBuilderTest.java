package cloud.dalvetec;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.vo.BookListSyncRequest;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Note sync: the upload built from a book's stored bookmarks, keyed as the cloud restore reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlreBexBuilderTest {

    @Test
    public void uploadCarriesTheBookAndItsBookmarks() throws Exception {
        DBAdapter db = DBAdapter.getInstance();
        db.open();
        BookItem book = new BookItem("/books/note.txt");
        book.mBookID = 123;
        book.mType = 1;
        long id = db.insertBook(book);
        BookMark mark = new BookMark();
        mark.mBookID = id;
        mark.mPositon = "chap1:100";
        mark.mSummary = "第一章";
        mark.mDate = 1000;
        db.insertBookMark(mark);

        String unique = AlreBexUtil.getBookUnique(db.queryBook(id));
        BookListSyncRequest request = new BookListSyncRequest();
        request.setBook(new AlreBexBuilder("device").buildBook(id, unique));
        JSONObject upload = request.getJSONObject().getJSONArray("books").getJSONObject(0);

        assertEquals("123", upload.getJSONObject("bookbase").getString("bookid"));
        JSONObject uploadedMark = upload.getJSONArray("bookmarks").getJSONObject(0);
        assertEquals(AlreBexUtil.buildUniqueKey("123", "chap1:100"), uploadedMark.getString("uniquecheck"));
        assertEquals("第一章", uploadedMark.getString("marksummary"));
    }
}
