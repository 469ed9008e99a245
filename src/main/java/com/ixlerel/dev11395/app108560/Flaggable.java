/*
 * Lets an object answer one yes-or-no question: whether it is flagged.
 */
package com.ixlerel.dev11395.app108560;

public interface Flaggable {

    boolean isFlagged();

}
