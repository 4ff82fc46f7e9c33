/*
 * Shows a localized dialog-style screen whose OK button opens the reader and whose cancel button
 * only closes the screen. The title and body come from the "crash" resource tree, and the button
 * labels come from the shared "dialog" tree. Each button gets a listener that holds this activity
 * so it can finish it.
 */
package com.velrizo.android.epubreader.crash;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrizo.epubreader.R;
import com.velrizo.mylibrary.core.resources.Localizer;

public class FixBooksDirectoryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.books_directory_fix);

        Localizer lr = Localizer.resource("crash").getResource("fixBooksDirectory");
        setTitle(lr.getResource("title").getValue());
        ((TextView)findViewById(R.id.books_directory_fix_text)).setText(lr.getResource("text").getValue());

        View buttons = findViewById(R.id.books_directory_fix_buttons);
        // lr is reused here because the title and body are already set; it now points at the
        // common button labels.
        lr = Localizer.resource("dialog").getResource("button");
        Button button;
        // Both buttons are looked up inside the button container, so their ids must belong to its
        // children.
        button = (Button)buttons.findViewById(R.id.ok_button);
        button.setText(lr.getResource("ok").getValue());
        button.setOnClickListener(new OpenReaderListener(this));
        button = (Button)buttons.findViewById(R.id.cancel_button);
        button.setText(lr.getResource("cancel").getValue());
        button.setOnClickListener(new CloseDialogListener(this));
    }
}
