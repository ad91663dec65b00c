// Stand-in for the MuPDF reader, a PDF renderer that can't be had here: it shows the issue's
// name and the name and size of the file it was opened on, and renders no pages.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {
	private TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File file = new File(getIntent().getData().getPath());
		text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(getIntent().getStringExtra("displayedIssueName") + "\n" + file.getName() + " ("
				+ (file.exists() ? file.length() + " bytes" : "missing") + ")");
		setContentView(text);
	}

	public CharSequence getShownText() {
		return text.getText();
	}
}
