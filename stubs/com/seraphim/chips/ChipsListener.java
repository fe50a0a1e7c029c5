// Stand-in for com.seraphim.chips.ChipsListener of the "chips" view library, which no registry here
// serves. Told of chips added and removed, of text typed and of the keyboard's action key.
package com.seraphim.chips;

import android.widget.TextView;

public interface ChipsListener<T> extends TextView.OnEditorActionListener {

    void onChipAdded(Chip<T> chip);

    void onChipDeleted(Chip<T> chip);

    void onTextChanged(CharSequence text);
}
