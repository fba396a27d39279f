/*
 * A singleton over RelationDao: fetchRelation looks a relation up and hands it to the caller, who
 * can pass it to handleRelation to start playback through VoicePlayManager.
 */
package app.trends;

import app.relation.RelationDao;

import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.iReader.voice.media.VoicePlayManager;

/**
 * The audiobook bound to a book (kept in the relation table) and the switch from reading the book
 * to listening to that audiobook from the chapter being read.
 */
public class RelationManager {
    public interface RelationCallback {
        void onRelation(Relation relation);
    }

    private static final RelationManager sInstance = new RelationManager();

    public static RelationManager getInstance() {
        return sInstance;
    }

    /** The callback hears of the relation of the given type when the book has one. */
    public void fetchRelation(int bookId, int relationType, int from, RelationCallback callback) {
        // The lookup runs on the calling thread, and when nothing is found the callback is never
        // called.
        Relation relation = RelationDao.getInstance().findByBookAndType(bookId, relationType);
        if (relation != null && callback != null) {
            callback.onRelation(relation);
        }
    }

    /**
     * Plays the bound audiobook from chapter chapterId (1-based); false when the book has no
     * audiobook bound.
     */
    public boolean handleRelation(Relation relation, int from, int chapterId) {
        // A relation of type RELATION_NONE or with a zero bookId counts as no audiobook.
        if (relation == null || relation.relationType == Relation.RELATION_NONE || relation.bookId == 0) {
            return false;
        }
        ChapterBean chapter = new ChapterBean();
        chapter.mBookId = relation.bookId;
        // Only a chapter-wise relation keeps the reader's chapter; reading chapter 7 starts
        // chapter 7 there and chapter 1 for any other type.
        chapter.mChapterId = relation.relationType == Relation.RELATION_BY_CHAPTEER ? chapterId : 1;
        chapter.percent = -1;
        VoicePlayManager.getInstance().play(chapter);
        return true;
    }
}
