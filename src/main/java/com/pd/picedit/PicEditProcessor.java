/*
 * Runs PicEditUnit edits on a bitmap in a background thread and reports the result through
 * ProcessListener via a handler, optionally keeping undo and redo history. Units run in order,
 * each receiving the previous unit's output. undoList holds applied units oldest first, and undo
 * replays every remaining unit except the last on the bitmap it is given, so undo needs the
 * unedited source bitmap while redo applies one unit to the current bitmap. processingUnit and
 * undoingList carry an undo or redo from the caller's call to the worker's completion. init must
 * come first because it creates the handler the worker reports through.
 */
package com.pd.picedit;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.pd.module.WeakHandler;

import java.util.ArrayList;
import java.util.List;

public class PicEditProcessor {

    private static final int SUCCESS = 10001;
    /**
     * Message codes for the handler; FAIL is 10002.
     */
    private static final int FAIL = SUCCESS + 1;

    /**
     * Both lists stay null when undo is not supported, and every helper checks for null, so
     * history calls then do nothing.
     */
    private List<PicEditUnit> undoList;
    private List<PicEditUnit> redoList;

    /**
     * The unit being undone or redone, kept so it can be put back on failure or moved to the other
     * list on success.
     */
    private PicEditUnit processingUnit;
    /**
     * The units replayed by an undo; restoreUndo pushes them back if the replay fails.
     */
    private List<PicEditUnit> undoingList;

    private Handler handler;
    private ProcessListener listener;

    public static PicEditProcessor newInstance() {
        return new PicEditProcessor();
    }

    private PicEditProcessor() {

    }

    public PicEditProcessor init(ProcessListener listener, boolean isSupportUndoRedo) {
        this.listener = listener;
        handler = new ProcessorHandler(this, listener);
        if (isSupportUndoRedo) {
            undoList = new ArrayList<>();
            redoList = new ArrayList<>();
        }
        return this;
    }

    private void doProcess(final Bitmap bitmap, final List<PicEditUnit> unitList, final ProcessType type) {
        // onStartProcess fires even when unitList is null, followed by doNothing.
        if (listener != null) {
            listener.onStartProcess();
        }
        if (unitList != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Bitmap newBitmap = bitmap;
                    for (PicEditUnit unit : unitList) {
                        newBitmap = unit.execute(newBitmap);
                        if (newBitmap == null) {
                            // History is repaired before the failure is reported; a NORMAL run has
                            // nothing to repair because units are only recorded on success.
                            restoreStateIfNeed();
                            handler.sendEmptyMessage(FAIL);
                            return;
                        }
                    }
                    // History is updated on the worker thread before the success message is
                    // posted.
                    processList();
                    handler.sendMessage(handler.obtainMessage(SUCCESS, newBitmap));
                }

                private void restoreStateIfNeed() {
                    if (type == ProcessType.REDO) {
                        restoreRedo();
                    } else if (type == ProcessType.UNDO) {
                        restoreUndo();
                    }
                }

                private void processList() {
                    // Re-records every unit that ran: one new unit for NORMAL, the whole replayed
                    // list for UNDO, the redone unit for REDO.
                    if (undoList != null) {
                        for (PicEditUnit unit : unitList) {
                            pushUndo(unit);
                        }
                    }
                    // An undo moves its removed unit to the front of redo; a redo leaves redo as
                    // popped; a new edit clears redo since that history no longer applies.
                    if (type == ProcessType.UNDO) {
                        pushRedo(processingUnit);
                        processingUnit = null;
                        undoingList = null;
                    } else if (type == ProcessType.REDO) {
                        processingUnit = null;
                    } else {
                        clearRedo();
                    }
                }
            }).start();
        } else {
            if (listener != null) {
                listener.doNothing();
            }
        }
    }

    public void doProcess(final Bitmap bitmap, final PicEditUnit unit) {
        doProcess(bitmap, unit, ProcessType.NORMAL);
    }

    /**
     * A null unit is ignored without any listener call.
     */
    private void doProcess(final Bitmap bitmap, final PicEditUnit unit, final ProcessType type) {
        if (unit != null) {
            List<PicEditUnit> list = new ArrayList<>();
            list.add(unit);
            doProcess(bitmap, list, type);
        }
    }

    private void pushUndo(PicEditUnit unit) {
        if (undoList != null) {
            undoList.add(unit);
        }
    }

    private PicEditUnit popUndo() {
        if (undoList != null && undoList.size() > 0) {
            return undoList.remove(undoList.size() - 1);
        }
        return null;
    }

    private void pushRedo(PicEditUnit unit) {
        if (redoList != null) {
            // Inserting and removing at index 0 makes redo a stack: undoing C then B gives [B, C],
            // so redo yields B first.
            redoList.add(0, unit);
        }
    }

    private PicEditUnit popRedo() {
        if (redoList != null && redoList.size() > 0) {
            return redoList.remove(0);
        }
        return null;
    }

    public void undo(final Bitmap bitmap) {
        // Trace: undoList [A, B, C]; C is popped, undoingList becomes [A, B] and undoList empty;
        // the worker applies A then B to bitmap, and on success undoList is [A, B] and redo [C].
        processingUnit = popUndo();
        if (processingUnit != null) {
            undoingList = undoList;
            // A fresh list keeps processList's pushes from modifying undoingList while the worker
            // is still iterating it.
            undoList = new ArrayList<>();
            doProcess(bitmap, undoingList, ProcessType.UNDO);
        }
    }

    /**
     * Continuing the trace, redo pops C, applies it to the bitmap passed in, and on success pushes
     * C back onto undoList.
     */
    public void redo(final Bitmap bitmap) {
        processingUnit = popRedo();
        if (processingUnit != null) {
            doProcess(bitmap, processingUnit, ProcessType.REDO);
        }
    }

    /**
     * Records a unit applied elsewhere without running it, and clears redo as a new edit does.
     */
    public void addUnit(PicEditUnit unit) {
        pushUndo(unit);
        clearRedo();
    }

    /**
     * On a failed undo the fresh undoList is still empty, so pushing [A, B] and then C rebuilds
     * [A, B, C] in the original order.
     */
    public void restoreUndo() {
        if (undoingList != null) {
            for (PicEditUnit unit : undoingList) {
                pushUndo(unit);
            }
        }
        pushUndo(processingUnit);
    }

    public void restoreRedo() {
        pushRedo(processingUnit);
    }

    public void clearUndo() {
    }

    public void clearRedo() {
        if (redoList != null) {
            redoList.clear();
        }
    }

    /**
     * Returns 0 when undo and redo are not supported.
     */
    public int getUndoSize() {
        return undoList != null ? undoList.size() : 0;
    }

    public int getRedoSize() {
        return redoList != null ? redoList.size() : 0;
    }

    private static class ProcessorHandler extends WeakHandler<PicEditProcessor> {

        private ProcessListener listener;

        public ProcessorHandler(PicEditProcessor owner, ProcessListener listener) {
            super(owner);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // A message is dropped when getOwner returns null.
            PicEditProcessor processor = getOwner();
            if (processor != null) {
                switch (msg.what) {
                    case SUCCESS:
                        // obj carries the final bitmap produced by the last unit.
                        Bitmap bitmap = (Bitmap) msg.obj;
                        if (listener != null) {
                            listener.onSuccess(bitmap);
                        }
                        break;
                    case FAIL:
                        if (listener != null) {
                            listener.onFail();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public interface ProcessListener {

        void doNothing();

        void onStartProcess();

        void onSuccess(Bitmap bitmap);

        void onFail();
    }

    /**
     * NORMAL marks a new edit, as opposed to an undo replay or a redo.
     */
    private enum ProcessType {
        NORMAL, UNDO, REDO
    }
}
