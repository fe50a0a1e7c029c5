/*
 * Plain mutable holder; callers read and write the public fields directly, and nothing checks that
 * currentPage is among availablePages.
 */
package com.lanvino.voip.ui.call.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the phone call screen: 0 is the call page, 1 the video page. availablePages lists
 * the pages that can be shown now, currentPage the one shown.
 */
public class CallPageInfo {
    public int currentPage;
    public final List<Integer> availablePages = new ArrayList<>();
}
