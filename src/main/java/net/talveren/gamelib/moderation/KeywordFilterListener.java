package net.talveren.gamelib.moderation;

/**
 * Answer of one asynchronous KeywordFilter request; exactly one of the two is called, once.
 */
public interface KeywordFilterListener<T> {

    /**
     * data is null for authorize, registerXuid and queryKeywordList.
     */
    void onSuccess(T data);

    /**
     * @param statusCode the server's HTTP status, or 0 when no answer came
     * @param errorBody the server's body, or the reason when no answer came
     */
    void onError(int statusCode, String errorBody);
}
