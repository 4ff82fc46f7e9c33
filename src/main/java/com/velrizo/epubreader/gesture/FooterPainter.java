/*
 * Draws the reader's one-row footer along the bottom of the canvas: a progress gauge on the left,
 * the application's status text beside it, a current/total page label flush right, and the current
 * chapter title centered between the two labels. GestureHandler.obtainPanel creates the painter
 * and registers its hideTask with the controller. GestureHandler.setModel calls clearCache when
 * the model changes. paint and clearCache are synchronized on the same instance, so they never run
 * at once.
 */
package com.velrizo.epubreader.gesture;

import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.application.AppInfo;
import com.velrizo.mylibrary.core.util.Color;
import com.velrizo.mylibrary.core.view.FooterArea;
import com.velrizo.mylibrary.core.view.PageIndex;
import com.velrizo.mylibrary.core.view.Painter;
import com.velrizo.mylibrary.text.view.Hyperlink;

import java.util.ArrayList;

class FooterPainter implements FooterArea {
    /**
     * The view that created this painter; its controller, margins and text colors supply
     * everything paint draws.
     */
    final GestureHandler owner;
    private ArrayList cachedInfo;
    Runnable hideTask;
    private final int hideDelay;
    int state;

    FooterPainter(GestureHandler handler) {
        owner = handler;
        hideTask = new HidePanelTask(this);
        hideDelay = 100;
        state = 1;
    }

    public synchronized void clearCache() {
        cachedInfo = null;
    }

    @Override
    public synchronized void paint(Painter canvas, PageIndex pageContext) {
        BookState bookState = owner.controller;
        // Nothing is drawn until a book state with a loaded model exists, so a paint before a book
        // opens leaves the footer untouched.
        if (bookState != null && bookState.model != null) {
            Color textPaint = owner.getTextColor(Hyperlink.NO_LINK);
            Color highlightPaint = bookState.getActionSet().progressFillOption.getValue();
            int leftMargin = owner.getLeftMargin();
            int rightMargin = owner.getRightMargin();
            int rightBoundary = canvas.getWidth() - rightMargin;
            int screenDimension = Math.min(canvas.getWidth(), canvas.getHeight());
            // Canvases whose shorter side exceeds 320 get the larger layout (row 18, margin 3,
            // gauge 25); smaller ones get row 9, margin 1 and gauge 15.
            int rowHeight = screenDimension > 320 ? 18 : 9;
            int bottomY = canvas.getHeight();
            int margin = screenDimension > 320 ? 3 : 1;
            int currentPage = owner.getPageNumber(pageContext);
            int totalPages = owner.getPageCount();
            StringBuilder progressLabel = new StringBuilder();
            if (bookState.showPageNumberOption.getValue()) {
                progressLabel.append(currentPage);
                progressLabel.append("/");
                progressLabel.append(totalPages);
            }
            int progressBarWidth = screenDimension > 320 ? 25 : 15;
            // Progress is scaled to the gauge in integer math: a progress of 40 with a 25-wide
            // gauge fills 40*25/100 = 10.
            int progressPixels = bookState.getReadingProgress() * progressBarWidth / 100;
            String appName = AppInfo.getInstance().getStatusText();
            canvas.setLineColor(textPaint);
            // The outline spans the row from margin below its top to margin plus 2 above the
            // bottom, and the fill drawn next is inset by 2 on its left and top.
            canvas.drawOutline(leftMargin, bottomY - rowHeight + margin, leftMargin + progressBarWidth,
                    bottomY - margin - 2);
            canvas.setFillColor(highlightPaint);
            canvas.fillRectangle(leftMargin + 2, bottomY - rowHeight + margin + 2, progressPixels + leftMargin,
                    bottomY - margin - 3);
            canvas.setFillColor(textPaint);
            // A filled block 2 wide sits just right of the outline, and the status text starts
            // past it at leftMargin + gauge width + 3 + margin.
            canvas.fillRectangle(leftMargin + progressBarWidth + 1, bottomY - rowHeight + margin * 2, leftMargin
                    + progressBarWidth + 3, bottomY - margin * 2 - 1);
            // Font size is the row height plus 3 on the small layout and plus 1 on the large one,
            // giving 12 or 19.
            canvas.setFont(bookState.footerFontOption.getValue(), rowHeight <= 10 ? rowHeight + 3 : rowHeight + 1, false, false,
                    false);
            canvas.setTextColor(textPaint);
            canvas.setFont(bookState.footerFontOption.getValue(), rowHeight <= 10 ? rowHeight + 3 : rowHeight + 1, false, false,
                    false);
            int appNameWidth = canvas.getStringWidth(appName);
            int appX = leftMargin + progressBarWidth + 3 + margin;
            canvas.drawString(appX, bottomY - margin, appName);
            // appRight marks where the status text ends; the title must start to the right of it.
            int appRight = appX + appNameWidth;

            int pageInfoWidth = canvas.getStringWidth(progressLabel.toString());
            // The page label is right-aligned, margin in from the canvas edge; with page numbers
            // off it is an empty string.
            int pageInfoX = canvas.getWidth() - margin - pageInfoWidth;
            canvas.setTextColor(textPaint);
            canvas.drawString(pageInfoX, bottomY - margin, progressLabel.toString());

            // Without a table-of-contents entry for this page, an empty title is drawn.
            String chapterTitle = "";
            TocEntry currentEntry = owner.controller.getChapterEntry(pageContext);
            if (currentEntry != null) {
                chapterTitle = currentEntry.getText();
            }

            // the chapter title is cut down to fit between the left and right labels
            int maxTitleWidth = canvas.getWidth() - appRight - (canvas.getWidth() - pageInfoX);
            // The measured width is reduced by twice the margin, so the title may reach a little
            // into the margin on each side.
            int titleWidth = canvas.getStringWidth(chapterTitle) - margin * 2;
            if (titleWidth > maxTitleWidth) {
                // Characters are kept in proportion to the room available, minus 3 for the
                // ellipsis: 100 of 200 pixels for 40 characters keeps 17. With no room, only the
                // ellipsis is left.
                int visibleChars = Math.max(0, maxTitleWidth * chapterTitle.length() / titleWidth - 3);
                chapterTitle = chapterTitle.substring(0, visibleChars) + "...";
                // The width is measured again after cutting, so centering below uses the shortened
                // title.
                titleWidth = canvas.getStringWidth(chapterTitle) - margin * 2;
            }
            // The title is centered in the gap between the labels.
            int titleX = appRight + (maxTitleWidth - titleWidth) / 2;
            canvas.setTextColor(textPaint);
            canvas.drawString(titleX, bottomY - margin, chapterTitle);
        }
    }
}
