/*
 * Two callbacks, one for each scroll direction, with no distance or position passed.
 */
package it.tgs.facesmash.layout.widget.fab;

public interface ScrollDirectionListener {
    void onScrollDown();

    void onScrollUp();
}
