/*
 * Extends the library text view to turn finger and trackball input into reader behavior and to
 * supply display settings. Each finger handler first offers the event to the superclass and acts
 * only when that returns false. Taps hit media or link regions or fall through to the 3x3 ZoneMap,
 * whose action name runs on the BookState. Presses near the left edge adjust screen brightness
 * across press, move and release; other drags scroll when flicking is enabled. Long presses select
 * words or regions, and the matching release may run processHyperlink. Colors, margins and
 * wallpaper come from the controller's options.
 */
package com.velrizo.epubreader.gesture;

import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.application.AppInfo;
import com.velrizo.mylibrary.core.util.Color;
import com.velrizo.mylibrary.core.view.FooterArea;
import com.velrizo.mylibrary.text.model.TextModel;
import com.velrizo.mylibrary.text.view.AudioContent;
import com.velrizo.mylibrary.text.view.BaseTextView;
import com.velrizo.mylibrary.text.view.Hyperlink;
import com.velrizo.mylibrary.text.view.HyperlinkContent;
import com.velrizo.mylibrary.text.view.ImageContent;
import com.velrizo.mylibrary.text.view.RegionContent;
import com.velrizo.mylibrary.text.view.TextRegion;
import com.velrizo.mylibrary.text.view.VideoContent;
import com.velrizo.mylibrary.text.view.WordContent;

public final class GestureHandler extends BaseTextView {
	/**
	 * Cached tap-zone table, rebuilt by currentZoneMap only when the orientation or the stored
	 * zone string changes.
	 */
	private ZoneMap zoneMap;
	private String lastDirection;
	/**
	 * Zone preference string the cached map was built from; null until the first build.
	 */
	private String lastZoneMapOptions;
	/**
	 * Footer painter, present only while the scrollbar type option is 3; see obtainPanel.
	 */
	private FooterPainter panel;
	BookState controller;
	/**
	 * Brightness-drag state shared by onFingerPress, onFingerMove and onFingerRelease: set by a
	 * press in the left tenth, cleared when the finger leaves the left fifth or lifts.
	 */
	private boolean adjustingBrightness;
	/**
	 * Each move computes brightness from the press position and the brightness at press time, not
	 * from the previous move, so integer rounding does not build up.
	 */
	private int startY;
	private int brightnessAtStart;

    GestureHandler(BookState bookState) {
        super(bookState);
        controller = bookState;
    }

    /**
     * Picks the orientation from the horizontal setting and reads the matching zone preference on
     * every call, so a string stored through ZoneMap.saveZoneMap is noticed on the next tap.
     */
    private ZoneMap currentZoneMap() {
        String direction = Settings.getInstance().horizontalOption.getValue() ? "right_to_left" : "up";
        PreferenceKey preferenceKey = direction.equals("right_to_left")
                ? new PreferenceKey("Options", "horizontalZoneMap",
            "previousPage,previousPage,previousPage,menu,menu,menu,nextPage,nextPage,nextPage")
            : new PreferenceKey("Options", "verticalZoneMap",
            "previousPage,menu,nextPage,previousPage,menu,nextPage,previousPage,menu,nextPage");
        String value = preferenceKey.getValue();
        // On the first call lastDirection is null, so the first test is already true and
        // short-circuiting keeps the still-null lastZoneMapOptions from being dereferenced.
        if (!direction.equals(lastDirection) || !lastZoneMapOptions.equals(value)) {
            // ZoneMap reads the same preference key with the same default, so the cache key and
            // the map contents agree.
            zoneMap = new ZoneMap(direction);
            lastDirection = direction;
            lastZoneMapOptions = value;
        }
        return zoneMap;
    }

    /**
     * Flicking is on in byFlick and byTapAndFlick; PageTurnAction.isEnabled covers the tap modes,
     * so byTapAndFlick enables both.
     */
    private boolean isFlickEnabled() {
        TouchMode touchMode = (TouchMode) Settings.getInstance().touchModeOption.getValue();
        return touchMode == TouchMode.byFlick || touchMode == TouchMode.byTapAndFlick;
    }

    /**
     * Starts a manual scroll at the touch point, right-to-left in horizontal mode and upward
     * otherwise; does nothing in byTap mode.
     */
    private void dispatchFlick(int x, int y) {
        if (isFlickEnabled()) {
            com.velrizo.mylibrary.core.view.Direction flickDirection = Settings.getInstance().horizontalOption.getValue()
                    ? com.velrizo.mylibrary.core.view.Direction.rightToLeft
                    : com.velrizo.mylibrary.core.view.Direction.up;
            controller.getViewWidget().startManualScrolling(x, y, flickDirection);
        }
    }

    @Override
    public Color getTextColor(Hyperlink hyperlink) {
        ActionSet activeActions = controller.getActionSet();
        switch (hyperlink.type) {
            case 1:
                if (controller.model.book.isHyperlinkVisited(hyperlink.id)) {
                    return activeActions.visitedHyperlinkTextOption.getValue();
                }
                return activeActions.hyperlinkTextOption.getValue();
            case 2:
                return activeActions.hyperlinkTextOption.getValue();
            default:
            	return activeActions.regularTextOption.getValue();
        }
    }

	@Override
	public void setModel(TextModel model) {
		super.setModel(model);
		if (panel != null)
			panel.clearCache();
	}

	@Override
	public boolean isDoubleTapSupported() {
		return controller.enableDoubleTapOption.getValue();
	}

	@Override
	public boolean onFingerSingleTap(int x, int y) {
		if (!super.onFingerSingleTap(x, y)) {
			TextRegion region = findRegion(x, y, 10,
					TextRegion.ANY_FILTER);
			if (region != null) {
				RegionContent content = region.getContent();
                if (content instanceof AudioContent || content instanceof VideoContent || content instanceof HyperlinkContent) {
					selectRegion(region);
					this.controller.getViewWidget().reset();
					this.controller.getViewWidget().repaint();
					this.controller.runAction("processHyperlink");
					return true;
				}
			}
            ZoneMap tapZoneMap = currentZoneMap();
            int width = viewContext.getWidth();
            int height = viewContext.getHeight();
            // With double taps enabled, singleNotDoubleTap keeps single taps to the single-tap
            // table; otherwise singleTap may fall back to double-tap zones. A tap at x=500 on a
            // 1080-wide view lands in column 3*500/1080 = 1.
            String action = tapZoneMap.actionFor(x, y, width, height, isDoubleTapSupported() ? TapType.singleNotDoubleTap : TapType.singleTap);
            // A cell with no entry yields a null action name, which is passed to runActionAt
            // unchanged.
            controller.runActionAt(action, x, y);
        }
		// True is returned whether or not anything ran, so the event is always reported as
		// handled.
		return true;
	}

	@Override
	public int getLeftMargin() {
		return controller.leftMarginOption.getValue();
	}

	@Override
	public boolean onFingerDoubleTap(int x, int y) {
		// Double taps consult only the double-tap table, through the same grid as single taps.
		if (!super.onFingerDoubleTap(x, y)) {
            ZoneMap tapZoneMap = currentZoneMap();
            int width = viewContext.getWidth();
            int height = viewContext.getHeight();
            String action = tapZoneMap.actionFor(x, y, width, height, TapType.doubleTap);
            controller.runActionAt(action, x, y);
        }
		return true;
	}

    @Override
    public int getRightMargin() {
        return controller.rightMarginOption.getValue();
    }

	@Override
	public boolean onFingerPress(int x, int y) {
		if (!super.onFingerPress(x, y)) {
                com.velrizo.mylibrary.text.view.SelectionCursor hitElement = findSelectionCursor(x, y, 10);
                if (hitElement != com.velrizo.mylibrary.text.view.SelectionCursor.None) {
                    // The selection panel stays hidden while a cursor is dragged;
                    // releaseSelectionCursor shows it again when text remains selected.
                    controller.runAction("selectionHidePanel");
                    moveSelectionCursorTo(hitElement, x, y);
                } else if (controller.brightnessAdjustmentOption.getValue() && (x < viewContext.getWidth()
                        / 10)) {
                    adjustingBrightness = true;
                    startY = y;
                    brightnessAtStart = AppInfo.getInstance().getScreenBrightness();
                } else {
                    dispatchFlick(x, y);
			}
		}
		return true;
	}

	@Override
	public int getTopMargin() {
		return controller.topMarginOption.getValue();
	}

	@Override
	public boolean onFingerMove(int x, int y) {
		if (!super.onFingerMove(x, y)) {
                com.velrizo.mylibrary.text.view.SelectionCursor hitElement = getSelectionCursorInMovement();
                if (hitElement != com.velrizo.mylibrary.text.view.SelectionCursor.None) {
                    moveSelectionCursorTo(hitElement, x, y);
                } else {
                    // Locks this view while reading and changing the brightness-drag state.
                    synchronized (this) {
					if (adjustingBrightness) {
                            // The drag may wander out to one fifth of the width before it is
                            // abandoned, twice the tenth needed to start it.
                            if (x < viewContext.getWidth() / 5) {
								// Example: start brightness 50, height 1000, finger moved up 200
								// gives scale 80 and brightness 50 + 80*200/1000 = 66; moving down
								// lowers it the same way.
								int scale = brightnessAtStart + 30;
                                int displayHeight = viewContext.getHeight();
                                int deltaY = startY - y;
                                AppInfo.getInstance().setScreenBrightness(brightnessAtStart + scale * deltaY / displayHeight);
							return true;
						}
						// Leaving the strip ends brightness mode and starts a flick from this
						// point; execution then falls through, so the scroll also moves to this
						// point.
						adjustingBrightness = false;
                            dispatchFlick(x, y);
					}
                        if (isFlickEnabled()) {
                            controller.getViewWidget().scrollManuallyTo(x, y);
                    }					
				}
			}
		}
		return true;
	}

	@Override
	public int getBottomMargin() {
		// The footer's height is added so page text stops above the footer row.
		return controller.bottomMarginOption.getValue() + controller.footerHeightOption.getValue();
	}

	@Override
	public boolean onFingerRelease(int x, int y) {
		if (!super.onFingerRelease(x, y)) {
                if (getSelectionCursorInMovement() != com.velrizo.mylibrary.text.view.SelectionCursor.None) {
				releaseSelectionCursor();
                } else if (adjustingBrightness) {
				adjustingBrightness = false;
                } else if (isFlickEnabled()) {
                    controller.getViewWidget().startAnimatedScrolling(x, y, Settings.getInstance().animationSpeedOption.getValue());
			}
		}
		return true;
	}

	@Override
    public MediaSource getWallpaper() {
        MediaSource selectedSource = null;
        String wallpaperPath = controller.getActionSet().wallpaperOption.getValue();
        if (!"".equals(wallpaperPath)) {
            MediaSource candidate = MediaSource.fromPath(wallpaperPath);
            if (candidate != null && candidate.exists()) {
                selectedSource = candidate;
            }
        }
        return selectedSource;
    }

	@Override
	public boolean onFingerLongPress(int x, int y) {
		if (!super.onFingerLongPress(x, y)) {
                TextRegion region = findRegion(x, y, 10,
                        TextRegion.ANY_FILTER);
                if (region != null) {
                    RegionContent content = region.getContent();
                    boolean processed;
                    if (content instanceof WordContent) {
                        // selectSingleWord and openDictionary only select the word here;
                        // openDictionary acts on release in onFingerReleaseAfterLongPress.
                        SelectAction selectAction = (SelectAction) this.controller.wordTappingActionOption.getValue();
                        switch (selectAction) {
                    case selectSingleWord:
                    case openDictionary:
                                processed = true;
                                break;
                    case startSelecting:
                                this.controller.runAction("selectionHidePanel");
                                // Starts a selection at the press and then drags whichever cursor
                                // sits there, so moving the finger extends the selection at once.
                                initSelection(x, y);
                        com.velrizo.mylibrary.text.view.SelectionCursor selectionEdge = getSelectionCursorAt(x, y);
                            if (selectionEdge != com.velrizo.mylibrary.text.view.SelectionCursor.None) {
                            moveSelectionCursorTo(selectionEdge, x, y);
                        }
                                return true;
                            default:
                                processed = false;
                                break;
                            }
                    } else if (content instanceof ImageContent) {
                        // Media counts as handled unless its tapping option is doNothing; any
                        // other content is handled only when it is a hyperlink.
                        processed = this.controller.imageTappingActionOption.getValue() != ImageAction.doNothing;
                    } else if (content instanceof AudioContent) {
                        processed = this.controller.audioTappingActionOption.getValue() != AudioAction.doNothing;
                    } else if (content instanceof VideoContent) {
                        processed = this.controller.videoTappingActionOption.getValue() != VideoAction.doNothing;
                    } else {
                        processed = content instanceof HyperlinkContent;
                    }
                    if (processed) {
                    selectRegion(region);
                    this.controller.getViewWidget().reset();
                    this.controller.getViewWidget().repaint();
                    return true;
                }
            }
            return false;
		}
		return true;
	}

	@Override
	public com.velrizo.mylibrary.core.util.Color getBackgroundColor() {
		return controller.getActionSet().backgroundColorOption.getValue();
	}

	@Override
	public boolean onFingerMoveAfterLongPress(int x, int y) {
		if (!super.onFingerMoveAfterLongPress(x, y)) {
                com.velrizo.mylibrary.text.view.SelectionCursor selectionEdge = getSelectionCursorInMovement();
                if (selectionEdge != com.velrizo.mylibrary.text.view.SelectionCursor.None) {
                moveSelectionCursorTo(selectionEdge, x, y);
			} else {
				TextRegion selectedRegion = getSelectedRegion();
				if (selectedRegion != null) {
					RegionContent content = selectedRegion.getContent();
                        if (content instanceof HyperlinkContent || content instanceof WordContent) {
                            if (this.controller.wordTappingActionOption.getValue() != SelectAction.doNothing) {
						TextRegion region = findRegion(x,
								y,
								10,
                                        TextRegion.ANY_FILTER);
						if (region != null) {
							content = region.getContent();
                                if (content instanceof HyperlinkContent
                                    || content instanceof WordContent) {
							selectRegion(region);	
							this.controller.getViewWidget().reset();
							this.controller.getViewWidget().repaint();
							}
						}
                            }
					} 
				}
			}
		}
		return true;
	}

	@Override
	public Color getSelectionBackgroundColor() {
		return controller.getActionSet().selectionBackgroundOption.getValue();
	}

	@Override
	public boolean onFingerReleaseAfterLongPress(int x, int y) {
		if (!super.onFingerReleaseAfterLongPress(x, y)) {
                if (getSelectionCursorInMovement() != com.velrizo.mylibrary.text.view.SelectionCursor.None) {
				releaseSelectionCursor();
                } else {
				TextRegion selectedRegion = getSelectedRegion();
				if (selectedRegion != null) {
					RegionContent content = selectedRegion.getContent();
					boolean processed = false;
                        if (content instanceof WordContent) {
                            processed = this.controller.wordTappingActionOption.getValue() == SelectAction.openDictionary;
                        } else if (content instanceof ImageContent) {
                            processed = this.controller.imageTappingActionOption.getValue() == ImageAction.openImageView;
                        } else if (content instanceof AudioContent) {
                            processed = this.controller.audioTappingActionOption.getValue() == AudioAction.openAudioView;
                        } else if (content instanceof VideoContent) {
                            processed = this.controller.videoTappingActionOption.getValue() == VideoAction.openVideoView;
                        }

					if (processed) {
						this.controller.runAction("processHyperlink");
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public Color getSelectionForegroundColor() {
		return controller.getActionSet().selectionForegroundOption.getValue();
	}

	@Override
	public boolean onTrackballRotated(int x, int y) {
        if (x != 0 || y != 0) {
            com.velrizo.mylibrary.core.view.Direction direction = com.velrizo.mylibrary.core.view.Direction.rightToLeft;
            if (y != 0) {
                if (y > 0) {
                    direction = com.velrizo.mylibrary.core.view.Direction.down;
                } else {
                    direction = com.velrizo.mylibrary.core.view.Direction.up;
                }
            } else {
                if (x > 0) {
                    direction = com.velrizo.mylibrary.core.view.Direction.leftToRight;
                } else {
                    direction = com.velrizo.mylibrary.core.view.Direction.rightToLeft;
                }
            }
            TextRegion selectedRegion = getSelectedRegion();
		    // Word regions join the navigation when a word is already selected or word navigation
		    // is on; otherwise only non-word regions are stepped through.
		    boolean inSelectionMode = (selectedRegion != null
                    && selectedRegion.getContent() instanceof WordContent)
                    || controller.navigateWordsOption.getValue();
            TextRegion region = nextRegion(direction, inSelectionMode ? TextRegion.ANY_FILTER
                    : TextRegion.NON_WORD_FILTER);
            if (region != null) {
                selectRegion(region);
            } else {
                if (direction == com.velrizo.mylibrary.core.view.Direction.down) {
                scrollPage(true, 2, 1);
                } else if (direction == com.velrizo.mylibrary.core.view.Direction.up) {
                    scrollPage(false, 2, 1);
                }
            }
            this.controller.getViewWidget().reset();
			this.controller.getViewWidget().repaint();
        }
        return true;
	}

	@Override
	public Color getHighlightingColor() {
		return controller.getActionSet().highlightingOption.getValue();
	}

    @Override
    public FooterArea getFooterArea() {
        return obtainPanel();
    }

	/**
	 * Creates the footer painter lazily while the scrollbar type option is 3 and registers its
	 * hideTask through addTimerTask with 15000L. For any other type it unregisters the task and
	 * drops the painter, so getFooterArea returns null. Each getFooterArea call runs this check,
	 * so an option change takes effect on the next footer request.
	 */
	public FooterPainter obtainPanel() {
		if (controller.scrollbarTypeOption.getValue() == 3) {
			if (panel == null) {
				panel = new FooterPainter(this);
				controller.addTimerTask(panel.hideTask, 15000L);
			}
		} else if (panel != null) {
			controller.removeTimerTask(panel.hideTask);
			panel = null;
		}
		return panel;
	}

	@Override
	protected void releaseSelectionCursor() {
		super.releaseSelectionCursor();
        // After a cursor drag ends, the selection panel comes back only if the counted selection
        // length is positive.
        if (getSelectionLength() > 0) {
            controller.runAction("selectionShowPanel");
    	}
    }

	/**
	 * Walks the selection from start to end with TextExtractor; an empty selection gives an empty
	 * string.
	 */
	public String getSelectedText() {
        TextExtractor textExtractor = new TextExtractor(this);
        if (!isSelectionEmpty()) {
            textExtractor.traverse(getSelectionStartPosition(), getSelectionEndPosition());
        }
        return textExtractor.getText();
    }

    /**
     * Counts the selected text with TextLengthCounter over the same span getSelectedText walks.
     */
    public int getSelectionLength() {
        TextLengthCounter textLengthCounter = new TextLengthCounter(this);
        if (!isSelectionEmpty()) {
            textLengthCounter.traverse(getSelectionStartPosition(), getSelectionEndPosition());
        }
        return textLengthCounter.getLength();
    }

    @Override
    public int getScrollbarType() {
        return controller.scrollbarTypeOption.getValue();
    }
}
