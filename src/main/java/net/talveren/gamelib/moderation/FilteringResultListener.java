package net.talveren.gamelib.moderation;

/**
 * Answer of KeywordFilter#filter.
 */
public interface FilteringResultListener {

    /**
     * @param status KeywordFilter.FILTER_CLEAN, FILTER_KEYWORD_FOUND or FILTER_NOT_READY
     */
    void onCompleted(int status);
}
