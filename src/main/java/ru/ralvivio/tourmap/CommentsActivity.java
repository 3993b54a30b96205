/*
 * Lists the comments held in AppState.historyItems, each with a star rating and a date, and lets
 * the user add a comment through a dialog. loadComments fills items and installs the adapter. A
 * tap on the "newcomment" row opens showCommentDialog, whose OK button checks the text and calls
 * submitComment. That call fills AppState.historyCurrent and starts ActionActivity with request
 * code 6, and onActivityResult then either finishes or shows an error alert. The dialog,
 * ratingBar, commentEdit and alertResource fields are shared by the dialog, submit and
 * state-saving code, and alertResource being -1 marks the open dialog as the comment editor.
 */
package ru.ralvivio.tourmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class CommentsActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView listView = null;
	private ArrayList<ListItemAdapter.ListItem> items = null;
	private AlertDialog dialog = null;
	private RatingBar ratingBar = null;
	private EditText commentEdit = null;
	private int alertResource = -1;
	private final char filledStar = '\u2605';
	private final char emptyStar = '\u2606';

	/**
	 * Shows one row per history entry, or a "no comments" row when there are none, and adds a row
	 * for a new comment only while GPS is enabled. If listView is null or anything throws, the
	 * activity finishes instead.
	 */
	private void loadComments() {
		if (listView != null) {
			try {
				items.clear();
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, AppState.systemLocale);
				DateFormat timeFormat = DateFormat.getTimeInstance();
				String today = dateFormat.format(GregorianCalendar.getInstance().getTime());
				double ratingSum = 0.0;
				for (int index = 0; index < AppState.historyItems.size(); index++) {
					Announcement announcement = AppState.historyItems.get(index);
					String lineId = "comment" + Integer.toString(index);
					String lineText = "";
					int starPosition = 0;
					// The rating is stored as tenths of a star, so integer division gives the
					// filled count: a rating of 30 gives three filled stars, and the next loop
					// pads with two empty stars up to five.
					for (; starPosition < announcement.rating / 10; starPosition++) {
						lineText = lineText + filledStar;
					}
					for (; starPosition < 5; starPosition++) {
						lineText = lineText + emptyStar;
					}
					ratingSum += announcement.rating / 10.0;
					// Comments from today show only their time
					String commentDate = dateFormat.format(announcement.date);
					if (commentDate.equals(today)) {
						commentDate = timeFormat.format(announcement.date);
					}
					lineText = lineText + "    " + commentDate;
					ListItemAdapter.addLinesItem(items, lineId, lineText, announcement.text, false);
				}
				// With an empty history the title gets no average, which also avoids dividing
				// ratingSum by zero below.
				if (AppState.historyItems.size() == 0) {
					ListItemAdapter.addLineItem(items, "nocomments", getString(R.string.comments_no), false);
				}
				if (AppState.gpsEnabled) {
					ListItemAdapter.addSeparatorItem(items, getString(R.string.comments_new));
					ListItemAdapter.addLineItem(items, "newcomment", getString(R.string.comments_add), true);
				}
				String title = AppState.commentObjectName;
				if (AppState.historyItems.size() > 0) {
					// Ratings 40 and 30 give ratingSum 7.0 and an average of 3.5, which is above
					// 3, so the title ends with a filled star and " 3.5".
					float averageRating = (float) (ratingSum / AppState.historyItems.size());
					title = title + " " + (averageRating > 3f ? filledStar : emptyStar);
					title = title + String.format(AppState.systemLocale, " %.1f", averageRating);
				}
				setTitle(title);
				listView.setAdapter(new ListItemAdapter(this, items));
				// Returning here skips the finish() below, which runs only on a null listView or
				// an exception.
				return;
			} catch (Exception error) {
			}
		}
		finish();
	}

	/**
	 * A selectionStart of -1 selects all the text, and any other value restores a saved selection
	 * range.
	 */
	private void showCommentDialog(int rating, String comment, int selectionStart, int selectionEnd) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.comments_new);
		builder.setView(LayoutInflater.from(this).inflate(R.layout.comment, null));
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ((commentEdit != null) && (ratingBar != null)) {
					String commentText = commentEdit.getText().toString();
					int textLength = commentText.length();
					// Text without punctuation or spaces may be at most 32 characters long
					boolean hasMultipleWords = commentText.contains(",") || commentText.contains(".") || commentText.contains("!") ||
							commentText.contains("?") || commentText.contains(";") || commentText.contains(" ") || commentText.contains("\n");
					// "ab" is rejected as too short. A 40-letter string with no space or
					// punctuation is rejected, while the same length with one space passes.
					if (textLength <= 2 || (!hasMultipleWords && textLength > 32))
						return;
					boolean hasContent = false;
					for (int index = 0; index < commentText.length(); index++) {
						// Any character above the space code counts as content, so text of only
						// spaces or line breaks is not submitted.
						if (commentText.charAt(index) > ' ') {
							hasContent = true;
							break;
						}
					}
					if (hasContent) {
						submitComment();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		try {
			// Marks the open dialog as the comment editor rather than an alert, which
			// onSaveInstanceState relies on.
			alertResource = -1;
			dialog = builder.create();
			dialog.show();
			// The views are looked up only after show(), once the inflated layout belongs to the
			// dialog.
			ratingBar = dialog.findViewById(R.id.commentratingbar);
			if (ratingBar != null) {
				ratingBar.setRating(rating);
			}
			commentEdit = dialog.findViewById(R.id.commentedittext);
			if (commentEdit != null) {
				commentEdit.setText(comment);
				if (selectionStart == -1) {
					commentEdit.selectAll();
				} else {
					commentEdit.setSelection(selectionStart, selectionEnd);
				}
				commentEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Swallow Enter once the text already has nine line breaks
						String commentText = commentEdit.getText().toString();
						int newlineCount = 0;
						for (int index = 0; index < commentText.length(); index++) {
							if (commentText.charAt(index) == '\n') {
								newlineCount++;
							}
						}
						// Returning true consumes the key, so the text can hold at most nine line
						// breaks, which is ten lines.
						return (keyCode == KeyEvent.KEYCODE_ENTER) && (newlineCount >= 9);
					}
				});
			}
			// Replacing the button's click listener after show() keeps the dialog open when the
			// text fails the checks. It is dismissed only just before submitting.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((commentEdit != null) && (ratingBar != null)) {
						String commentText = commentEdit.getText().toString();
						int textLength = commentText.length();
						boolean hasMultipleWords = commentText.contains(",") || commentText.contains(".") || commentText.contains("!") ||
								commentText.contains("?") || commentText.contains(";") || commentText.contains(" ") || commentText.contains("\n");
						if (textLength <= 2 || (!hasMultipleWords && textLength > 32))
							return;
						boolean hasContent = false;
						for (int index = 0; index < commentText.length(); index++) {
							if (commentText.charAt(index) > ' ') {
								hasContent = true;
								break;
							}
						}
						if (hasContent) {
							dialog.dismiss();
							submitComment();
						}
					}
				}
			});
		} catch (Exception error) {
			// Clearing both references makes the OK checks and onSaveInstanceState skip the
			// half-built dialog.
			commentEdit = null;
			ratingBar = null;
		}
	}

	/**
	 * Expects ratingBar and commentEdit to be set, which the OK handlers check first.
	 */
	private void submitComment() {
		AppState.historyCurrent = new Announcement();
		AppState.historyCurrent.name = AppState.shareText;
		AppState.historyCurrent.date = GregorianCalendar.getInstance().getTime();
		// Four stars become 40, the same tenths scale that loadComments divides by 10.
		AppState.historyCurrent.rating = ((int) ratingBar.getRating()) * 10;
		AppState.historyCurrent.language = AppState.systemLocale.getLanguage();
		AppState.historyCurrent.text = commentEdit.getText().toString();
		// Request code 6 is matched in onActivityResult.
		ActionActivity.start(this, 6);
		// A non-zero eventsCheckTime is reset to 1, and zero is left as it is.
		if (AppState.eventsCheckTime != 0) {
			AppState.eventsCheckTime = 1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 6) {
			// A null ActionActivity.result keeps the activity open with an error alert. Its
			// resource is stored in alertResource so that a recreation can show it again.
			if (ActionActivity.result != null) {
				finish();
			} else {
				alertResource = R.string.msg_downloaderror;
				dialog = DialogHelper.showMessageDialog(this, dialog, alertResource);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (SettingsActivity.isSdkAtLeast11()) {
			ActionBarCompat.enableHomeUp(this);
		}
		try {
			setContentView(R.layout.list);
			items = new ArrayList<ListItemAdapter.ListItem>();
			listView = ListViewStyler.setupListView(this, R.id.listview, R.id.itemlistview);
			if (listView != null) {
				listView.setOnItemClickListener(this);
			}
		} catch (Exception error) {
		}
		// The list is built before any saved dialog is reopened, so a failed load finishes the
		// activity first.
		loadComments();
		if (savedInstanceState != null) {
			String pendingComment = savedInstanceState.getString("comment");
			// The "comment" key exists only when onSaveInstanceState found the comment editor
			// showing. The rating and selection keys are read only in that case.
			if (pendingComment != null) {
				showCommentDialog(savedInstanceState.getInt("commentrating"), pendingComment,
								  savedInstanceState.getInt("commentselstart"),
								  savedInstanceState.getInt("commentselend"));
			} else {
				alertResource = savedInstanceState.getInt("alertresource", -1);
				if (alertResource != -1) {
					dialog = DialogHelper.showMessageDialog(this, dialog, alertResource);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a showing dialog from outliving its activity window.
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (items.get(position).name.startsWith("newcomment")) {
			// The new comment starts at three stars with empty text, and -1 selects all.
			showCommentDialog(3, "", -1, 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TourMap.markBackground();
	}

	@Override
	public void onResume() {
		super.onResume();
		TourMap.markForeground();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ((dialog != null) && dialog.isShowing()) {
			// An alert takes priority: when alertResource is set, the draft comment is not saved.
			if (alertResource != -1) {
				outState.putInt("alertresource", alertResource);
			} else if ((ratingBar != null) && (commentEdit != null)) {
				outState.putInt("commentrating", (int) ratingBar.getRating());
				outState.putString("comment", commentEdit.getText().toString());
				outState.putInt("commentselstart", commentEdit.getSelectionStart());
				outState.putInt("commentselend", commentEdit.getSelectionEnd());
			}
		} else {
			// Cleared when no dialog is showing, so a later save does not restore an alert that
			// is no longer showing; a showing alert keeps it for every later save.
			alertResource = -1;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		TourMap.stopLocationWhenBackground();
	}
}
