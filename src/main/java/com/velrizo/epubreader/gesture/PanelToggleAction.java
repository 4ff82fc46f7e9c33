/*
 * Touch action that toggles the reader's panel, shown only while the reader says toggling is
 * possible.
 */
package com.velrizo.epubreader.gesture;

class PanelToggleAction extends TouchAction {
    PanelToggleAction(BookState bookState) {
        super(bookState);
    }

    @Override
    public void run() {
        reader.togglePanel();
    }

    @Override
    public boolean isVisible() {
        return reader.canTogglePanel();
    }
}
