/*
 * Draws a vertical index bar of "#" and A–Z; touching or dragging on it scrolls a ListView to the
 * matching section. onMeasure splits the height into 27 equal rows. A touch's y divided by the row
 * height picks a letter, which is turned into a list position through the SectionIndexer wrapped
 * in the list's adapter. Subclasses get clickedSection with true while the finger rests on a
 * section that has rows, and with false on release or cancel.
 */
package com.evrinix.biz.silkup.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

public abstract class AlphabetSideBar extends View {
	private static String alphabets = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Row height in pixels; 29 holds only until the first measure replaces it with height / 27.
	 */
	private int m_nItemHeight = 29;
	private int currentSection;
	private SectionIndexer sectionIndexer = null;
	private ListView list;
	Paint paint;

	public AlphabetSideBar(Context context) {
		super(context);
		init();
	}

	public AlphabetSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlphabetSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setColor(Color.parseColor("#0197D6"));
		paint.setTextSize(MyApplication.getInstance().dipToPx(14));
		paint.setTextAlign(Paint.Align.CENTER);
		setBackgroundColor(0x44ffffff);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			int i = (int) event.getY();
			// With 40px rows, y = 85 gives index 2, which is 'B'; a y above the bar is clamped to
			// 0 and one below the last row to 26.
			int idx = i / m_nItemHeight;
			if (idx >= alphabets.length()) {
				idx = alphabets.length() - 1;
			} else if (idx < 0) {
				idx = 0;
			}
			if (currentSection != idx) {
				currentSection = idx;
			}

			// Read from the list's current adapter on every touch, as the list may switch adapters;
			// it is assumed to be a WrapperListAdapter around a SectionIndexer. setListView must be
			// called before any touch.
			sectionIndexer = (SectionIndexer) ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
			int position = sectionIndexer.getPositionForSection(currentSection);
			// A result of -1, or a position that belongs to another section, means this letter has
			// no rows; the touch is consumed with no scroll and no clickedSection call.
			if (position == -1 || sectionIndexer.getSectionForPosition(position) != currentSection) {
				return true;
			}

			// The indexer counts the adapter's rows; the list counts its header rows too.
			list.setSelection(position + list.getHeaderViewsCount());
			clickedSection(currentSection, true);

		}

		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Reports the last section that was selected, even when the finger was lifted over a
			// letter that had no rows.
			clickedSection(currentSection, false);
		}

		// Returning true keeps the MOVE and UP events of this gesture coming to this view.
		return true;
	}

	public abstract void clickedSection(int section, boolean statusUp);

	public void setListView(ListView _list) {
		list = _list;
		// Casts the adapter itself, while onTouchEvent replaces this with the adapter's wrapped
		// adapter.
		sectionIndexer = (SectionIndexer) _list.getAdapter();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 27 is the length of alphabets, and integer division drops the remainder: 540px gives
		// 20px rows.
		m_nItemHeight = (getMeasuredHeight()) / 27;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float widthCenter = getMeasuredWidth() / 2;
		for (int i = 0; i < alphabets.length(); i++) {
			// Letter i's baseline sits at the bottom of row i, (i + 1) × row height: with 20px
			// rows, '#' is at 20 and 'A' is at 40.
			canvas.drawText(String.valueOf(alphabets.charAt(i)),
					widthCenter, m_nItemHeight + (m_nItemHeight * i),
					paint);
		}
		super.onDraw(canvas);
	}
}
