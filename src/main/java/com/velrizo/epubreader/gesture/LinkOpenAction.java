package com.velrizo.epubreader.gesture;

/**
 * Action that makes the given URL current and redraws; hidden when that URL is already current.
 */
class LinkOpenAction extends TouchAction {
    private String url;

    LinkOpenAction(BookState controller, String url) {
        super(controller);
        this.url = url;
    }
    
    @Override
    public void run() {
        reader.setColorProfileName(url);
        reader.getViewWidget().reset();
        reader.getViewWidget().repaint();
    }

    @Override
    public boolean isVisible() {
        return !url.equals(reader.getColorProfileName());
    }
}
