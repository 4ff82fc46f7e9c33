/*
 * Timer task made with each FooterPainter; obtainPanel registers it, and each run repaints the
 * book view.
 */
package com.velrizo.epubreader.gesture;

class HidePanelTask implements Runnable {
    final FooterPainter panel;

    HidePanelTask(FooterPainter footerPanel) {
        panel = footerPanel;
    }

    @Override
    public void run() {
        panel.owner.controller.getViewWidget().repaint();
    }
}
