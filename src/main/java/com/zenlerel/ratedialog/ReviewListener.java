package com.zenlerel.ratedialog;

/**
 * Implement this listener to know when the user rated the app positively.
 */
public interface ReviewListener {
    /**
     * Review callback
     * @param rating Number of stars
     */
    void onReview(int rating);
}
