package com.velrizo.epubreader.gesture;

/**
 * Action that makes the given colour profile current and redraws; hidden when that profile is
 * already current.
 */
class LinkOpenAction extends TouchAction {
    private String profileName;

    LinkOpenAction(BookState controller, String profileName) {
        super(controller);
        this.profileName = profileName;
    }
    
    @Override
    public void run() {
        reader.setColorProfileName(profileName);
        reader.getViewWidget().reset();
        reader.getViewWidget().repaint();
    }

    @Override
    public boolean isVisible() {
        return !profileName.equals(reader.getColorProfileName());
    }
}
