/*
 * Builds list items for ten canned IM string resources and drops any whose text is blank after
 * trimming. RxJava 1's toBlocking runs the pipeline synchronously on the caller's thread, so the
 * list is complete when it returns.
 */
package com.lanvino.common.uiframework.presenters;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.array.ArrayListItem;

import java.util.Arrays;
import java.util.List;

import rx.Observable;

public class CannedImPresenter extends AbstractPresenter
{
	public List<ArrayListItem> getCannedImList()
	{
		return Observable.from(Arrays.asList(
		    R.string.tCannedIM1, R.string.tCannedIM2, R.string.tCannedIM3, R.string.tCannedIM4, R.string.tCannedIM5,
		    R.string.tCannedIM6, R.string.tCannedIM7, R.string.tCannedIM8, R.string.tCannedIM9, R.string.tCannedIM10))
		    .map(id -> new ArrayListItem(id, getContext().getString(id), null))
		    .filter(i -> i.primaryText != null && !i.primaryText.trim().isEmpty())
		    .toList()
		    .toBlocking().first();
	}
}
