package com.zenlerel.ratedialog;

/**
 * Implement this listener to know when the user rated the app negatively.
 * An example of implementation could be showing a feedback mail dialog.
 */
public interface NegativeReviewListener {
    /**
     * Negative review callback
     * @param rating Number of stars
     */
    void onNegativeReview(int rating);
}
