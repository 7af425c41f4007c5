/*
 * An EditText that handles the text context menu's select all, cut, copy and paste itself instead
 * of passing them to the default handling. Cut and copy put the selected range on the system
 * clipboard as plain text, and cut then deletes that range from the editable. Paste splices the
 * first clipboard item's text over the selection, rebuilds the whole content through
 * EmojiManager.getSmileySpan at the current text size, and places the cursor after the pasted
 * text. Any other menu id is reported as unhandled.
 */
package com.evrerel.ercs.message.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Selection;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evrerel.ercs.message.manager.EmojiManager;

public class EmojiEditText extends EditText {
    
    private static final int ID_COPY = android.R.id.copy;
    private static final int ID_CUT = android.R.id.cut;
    private static final int ID_SELECT_ALL = android.R.id.selectAll;
    private static final int ID_PASTE = android.R.id.paste;
    private static final String CLIP_TEXT = "clip_text";
    /**
     * Kept only for the clipboard service lookup in setClipData; paste uses getContext instead.
     */
    private Context mContext;

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // When the view is not focused, cut and copy act on the whole text.
        int selectionStart = 0;
        int selectionEnd = getText().length();
        boolean effect = true;
        if (isFocused()) {
            final int MIN = 0;
            selectionStart = getSelectionStart();
            selectionEnd = getSelectionEnd();
            // Orders the bounds and clamps them at zero, so a reversed selection 5..2 becomes 2..5
            // and a missing selection of -1 becomes 0.
            selectionStart = Math.max(MIN, Math.min(selectionStart, selectionEnd));
            selectionEnd = Math.max(MIN, Math.max(selectionStart, selectionEnd));
        }

        switch (id) {
            case ID_SELECT_ALL:
                selectAllText();
                break;

            case ID_CUT:
                setClipData(selectionStart, selectionEnd);
                deleteText(selectionStart, selectionEnd);
                break;

            case ID_COPY:
                setClipData(selectionStart, selectionEnd);
                break;

            case ID_PASTE:
                // Insert the clipboard text at the cursor and re-render emoji spans
                ClipboardManager clip = (ClipboardManager)getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Paste reads the live selection even when unfocused, ordering and clamping it the
                // same way.
                int index = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
                int endIndex = Math.max(index, Math.max(getSelectionStart(), getSelectionEnd()));
                String text = getText().toString();
                ClipData primaryClip = clip.getPrimaryClip();
                CharSequence clipText = (primaryClip == null || primaryClip.getItemCount() == 0)
                        ? null : primaryClip.getItemAt(0).getText();
                if (clipText == null) {
                    break;
                }
                String clipContent = clipText.toString();
                // With text "abcdef", selection 2..4 and clip "XY", the result is "abXYef" and the
                // cursor lands at 4; an index past the end simply appends.
                if(index<text.length()){
                    String beg = text.substring(0, index);
                    String end = text.substring(Math.min(endIndex, text.length()), text.length());
                    text = beg + clipContent + end;
                }else{
                    text += clipContent;
                }
                // Re-spanning the full string replaces every earlier span, not just the pasted
                // part.
                setText(EmojiManager.getSmileySpan(text,getTextSize()));
                setSelection(Math.min(index + clipContent.length(),getText().length()));
                break;

            default:
                effect = false;
                break;
        }
        // False tells the caller the id was not handled here.
        return effect;
    }

    private boolean selectAllText() {
        int textLength = getText().length();
        Selection.setSelection(getText(), 0, textLength);
        // The caller ignores this result.
        return (textLength > 0);
    }

    private void setClipData(int selectionStart, int selectionEnd) {
        ClipData clipData = ClipData.newPlainText(CLIP_TEXT,
                getText().subSequence(selectionStart, selectionEnd));
        if (clipData != null) {
            ClipboardManager clipMgr = (ClipboardManager) 
                    mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipMgr.setPrimaryClip(clipData);
        }
    }

    private void deleteText(int selectionStart, int selectionEnd) {
        getText().delete(selectionStart, selectionEnd);
    }
}
