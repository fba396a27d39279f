/*
 * Shows a mixed list of notes in a RecyclerView, where each item's getUIType picks the holder
 * class. The two note types share LocalNoteHolder, TYPE_IMAGE uses WonderfulNoteHolder and
 * TYPE_DRAW uses WonderfulSwitchHolder, each built with the context and the RenneLioPanel. The
 * list is the one passed to setNotes. The add, remove and clear methods edit that same list in
 * place and do nothing until it is set. None of them notify the RecyclerView.
 */
package app.rennelio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.UiTypeProvider;
import app.listener.PageActionListener;
import app.note.ui.BaseNoteHolder;
import app.note.ui.LocalNoteHolder;
import app.note.ui.WonderfulNoteHolder;
import app.note.ui.WonderfulSwitchHolder;

import java.util.LinkedList;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Returned by getItemViewType for a position outside the list or before any list is set.
   */
  public static final int TYPE_NONE = -1;
  public static final int TYPE_NOTE = 2;
  public static final int TYPE_NOTE_ALT = 3;
  public static final int TYPE_QUOTE = 4;
  public static final int TYPE_IMAGE = 5;
  public static final int TYPE_DRAW = 6;

  private Context context;
  private PageActionListener listener;
  private RenneLioPanel noteManager;
  private List<UiTypeProvider> notes;

  public NoteAdapter(Context context, RenneLioPanel noteManager) {
    this.context = context;
    this.noteManager = noteManager;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    return createNoteHolder(viewType);
  }

  /**
   * The listener is copied into each holder only when the holder is created, so setListener must
   * run before the first layout for holders to receive it.
   */
  private RecyclerView.ViewHolder createNoteHolder(int viewType) {
    BaseNoteHolder<UiTypeProvider> noteHolder = null;
    switch (viewType) {
      case TYPE_NOTE:
      case TYPE_NOTE_ALT:
        noteHolder = new LocalNoteHolder(context, noteManager);
        break;
      case TYPE_IMAGE:
        noteHolder = new WonderfulNoteHolder(context, noteManager);
        break;
      case TYPE_DRAW:
        noteHolder = new WonderfulSwitchHolder(context, noteManager);
        break;
      default:
        break;
    }

    if (noteHolder != null) {
      noteHolder.setListener(listener);
    }

    return noteHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder == null || notes == null || position >= notes.size()) {
      return;
    }
    // The cast holds because every holder created here extends BaseNoteHolder.
    final BaseNoteHolder<UiTypeProvider> noteHolder = ((BaseNoteHolder<UiTypeProvider>) holder);
    noteHolder.bind(notes.get(position), position);
  }

  @Override
  public int getItemCount() {
    return notes == null ? 0 : notes.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Example: if notes has 3 items, position 5 gives TYPE_NONE instead of throwing.
    return notes != null && position < notes.size() ?
        notes.get(position).getUIType() : TYPE_NONE;
  }

  /**
   * Keeps the reference, not a copy, so later edits here also change the caller's list.
   */
  public void setNotes(List<UiTypeProvider> notes) {
    this.notes = notes;
  }

  public void addNotes(LinkedList<Note> notes) {
    if (this.notes != null) {
      this.notes.addAll(notes);
    }
  }

  public void removeNote(UiTypeProvider note) {
    if (this.notes != null) {
      this.notes.remove(note);
    }
  }

  public void removeNotes(List<UiTypeProvider> notes) {
    if (this.notes != null) {
      this.notes.removeAll(notes);
    }
  }

  public void clearNotes() {
    if (this.notes != null) {
      this.notes.clear();
    }
  }

  public UiTypeProvider getNote(int position) {
    return notes == null ? null : notes.get(position);
  }

  public List<UiTypeProvider> getNotes() {
    return notes;
  }

  public void setListener(PageActionListener listener) {
    this.listener = listener;
  }
}
