/*
 * Implements a scrolling menu for a Canvas screen. Each item's type, label, images, animated
 * indicators and values sit in parallel arrays indexed by item. computeLayout places the items as
 * fixed-height rows (mode 0), as word-wrapped text (mode 1), or as tabbed pages, each hosting a
 * nested ListMenu (mode 3). Callers run initialize, fill items, then call setBounds; after that
 * they call update with elapsed milliseconds each frame and paint to draw. handleKey and
 * handlePointer move the selection or change values and queue a single result, which the next
 * update returns once. The arrow and tab sprites are static, so every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu
{
	/**
	 * Templates that initialize copies into s_upArrow and s_downArrow; they must be set before any
	 * menu is initialized.
	 */
	static AnimationPlayer upArrowSprite;
	static AnimationPlayer downArrowSprite;
	/**
	 * Working arrow sprites shared by every menu: sequence 0 is idle, 1 is played after a step in
	 * mode 0, and 2 shows continuous scrolling in mode 1.
	 */
	private static AnimationPlayer s_upArrow;
	private static AnimationPlayer s_downArrow;
	/**
	 * True only while a tabbed parent runs its selected sub-list's update, so the child does not
	 * advance the shared arrows and tab icons a second time in the same frame.
	 */
	private static boolean s_updatingSubList;
	/**
	 * Vertical space computeLayout reserves above and below the content when scroll arrows are
	 * shown.
	 */
	static int upArrowHeight;
	static int downArrowHeight;


	/**
	 * 0 means no scrolling, 1 means scrolling down (scrollPos grows) and 2 means scrolling up.
	 */
	int scrollDirection;
	/**
	 * Pixel offset of the item list; manual scrolling clamps it to 0..itemsHeight-contentHeight.
	 */
	private int scrollPos;
	/**
	 * Milliseconds not yet converted into whole scroll pixels, carried between update calls so
	 * that slow speeds still move.
	 */
	private int scrollRemainder;
	/**
	 * Total height of all laid-out items, measured from the top of the first item to the bottom of
	 * the last.
	 */
	private int itemsHeight;
	private int arrowCenterX;
	private int upArrowY;
	private int downArrowY;
	/**
	 * Tracks a held scroll key: 0 right after the press, 1 once update has scrolled, 2 if the
	 * release came before any update. A quick tap therefore still scrolls for one frame.
	 */
	private int pressState;


	/**
	 * Shared tab arrows drawn beside the content in mode 3; their widths are taken out of the
	 * content width whenever tabs are shown.
	 */
	static AnimationPlayer leftTabIcon;
	static AnimationPlayer rightTabIcon;
	static int leftTabWidth;
	static int rightTabWidth;



	/**
	 * Scratch copy of marquee state: update loads the header's or the selected item's values here,
	 * runs updateMarquee, and stores the results back.
	 */
	private int tickOffset;
	private int tickDir;
	private int tickAccum;


	/**
	 * Default fonts that initialize passes to setFonts for the title, the wrapped body text and
	 * the rows.
	 */
	static BitmapFont headerFont;
	static BitmapFont itemFont;
	static BitmapFont footerFont;
	/**
	 * The title font draws the header; bodyFont draws wrapped text; defaultFont draws mode 0 rows
	 * that have no entry in itemFonts.
	 */
	private BitmapFont titleFont;
	private int titleFontHeight;
	private BitmapFont bodyFont;
	private int bodyFontHeight;
	private BitmapFont defaultFont;
	private int defaultFontHeight;
	/**
	 * Font that wrapText measures with; it is set only around the wrapText call.
	 */
	private static BitmapFont measuringFont;


	/**
	 * Optional per-item font overrides, read by fontForItem and by the mode 0 row height.
	 */
	BitmapFont[] itemFonts;


	int style;


	/**
	 * Set by applyStyle; drawBackground and bordered control the gradient fill and the 4-pixel
	 * frame in paint.
	 */
	private boolean drawBackground;
	private boolean bordered;


	/**
	 * When titleAbove is true, the header spans the full screen width at titleX/titleY instead of
	 * sitting inside the menu box.
	 */
	private boolean titleAbove;
	private boolean drawTitleBackground;


	/**
	 * Top and bottom colours of the body gradient; gradientStart also colours the inner ring of
	 * the border.
	 */
	private int gradientStart;
	private int gradientEnd;


	private int titleGradientStart;
	private int titleGradientEnd;
	/**
	 * Fill colour behind the selected row in mode 0.
	 */
	int highlightColor;


	/**
	 * When true, computeLayout reserves room for scroll arrows even when the items fit, provided
	 * at least three rows or lines remain.
	 */
	private boolean scrollable;
	/**
	 * Inner margins: 1 pixel when bordered, otherwise 8.
	 */
	private int marginX;
	private int marginY;
	/**
	 * Header position used when titleAbove is set; a tabbed parent writes these for its sub-lists.
	 */
	private int titleX;
	private int titleY;
	/**
	 * Size of the available area, read from Device in initialize and overwritten by a tabbed
	 * parent for each sub-list.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Amount subtracted from the bottom of the screen area when the content height is limited.
	 */
	private int scrollBase;


	// 0: fixed-height rows, 1: wrapped text lines, 3: tabbed sub-lists
	private int layoutMode;
	/**
	 * Origin passed to setBounds, used by paintDefault and getCursorY.
	 */
	private int lastX;
	private int lastY;


	/**
	 * Menu size after the 8 pixels of border are removed.
	 */
	int width;
	int height;
	int itemCount;
	/**
	 * Single queued result. pendingKeyEvent[0] is 1 for an item activation, with the item's action
	 * in [1], or 0 for a soft key, with its key code in [1]. handleKey ignores input while it is
	 * pending.
	 */
	private boolean hasPendingKey;
	private final int[] pendingKeyEvent = new int[2];


	/**
	 * Origin of the last paint, including the border offset and any vertical alignment shift;
	 * handlePointer subtracts it to get menu-local coordinates.
	 */
	int drawX;
	int drawY;


	/**
	 * Key codes of the two soft keys, or -1 when a key is unassigned. Entry 0 activates the
	 * selected item and entry 1 produces a plain key result.
	 */
	final int[] softKeyMap = new int[2];
	private boolean hasHeader;
	private int headerAlign;


	/**
	 * Header marquee state: pixel offset, direction (1 grows), and milliseconds until the next
	 * step.
	 */
	private int headerOffset;
	private int headerDir;
	private int headerTickAccum;
	private String headerText;
	/**
	 * Header text as a one-line array; layout rebuilds it from headerText.
	 */
	private String[] headerLines;
	private Image headerImage;
	private AnimationPlayer headerIndicator;
	/**
	 * Left offset of the image-plus-text block inside the header bar, taken from headerAlign.
	 */
	private int headerTextX;


	/**
	 * Taller of the title font and the header image, plus 12; it is 0 when there is no header.
	 */
	private int headerBarHeight;
	private int headerTextWidth;
	private int headerImageWidth;
	private int contentX;
	private int contentY;
	private int contentWidth;
	private int contentHeight;
	/**
	 * Bit 1 centres and bit 4 right-aligns horizontally; bit 2 centres and bit 8 bottom-aligns a
	 * short list vertically.
	 */
	private int alignFlags;
	// 0: action, 4: slider, 5: value selector, 7: sub-list, -1: empty
	private int[] itemTypes;
	/**
	 * Four ints per item starting at i<<2: x and y relative to the content area, then width and
	 * height.
	 */
	private int[] itemLayout;
	/**
	 * Number of wrapped text lines that sit beside an item's icon in mode 1.
	 */
	private int[] itemIconLines;
	/**
	 * Width of each item's text area, including 16 pixels of padding.
	 */
	private int[] itemTextWidth;
	private int[] itemIconWidth;
	/**
	 * Per-item images indexed by the state sub-index that paintIndicators picks: 0 normal, 1
	 * selected, 2 non-zero state, 3 value at zero.
	 */
	private Image[][] itemImages;
	AnimationPlayer[] itemIndicators;
	String[] itemLabels;
	/**
	 * Label lines produced by layout; after the final layout the label itself is dropped and these
	 * lines are the only copy.
	 */
	private String[][] itemWrappedLines;


	private boolean cursorVisible;
	int selectedIndex;
	/**
	 * Per-item state: 1 blocks activation and value changes, and any non-zero value shows image or
	 * sequence 2.
	 */
	int[] itemStates;


	private int[] itemActions;
	/**
	 * Number of whole rows that fit in contentHeight in mode 0.
	 */
	private int visibleRows;
	private int rowHeight;
	/**
	 * Marquee state for the selected item's label, reset by selectItem.
	 */
	private int subScrollOffset;
	private int subScrollDir;
	private int subScrollAccum;


	/**
	 * itemValueWidth is the widest value label plus 16; sliderWidth is the value image column or
	 * the slider bar width.
	 */
	private int[] itemValueWidth;
	private int[] sliderWidth;
	/**
	 * Current value and number of values per value item; a slider with maximum m has m+1 values.
	 */
	int[] itemValueIndex;
	int[] itemValueCount;
	private String[][] itemValueLabels;
	private Image[][] itemValueImages;
	AnimationPlayer[] itemValueIndicators;


	/**
	 * Nested menu for each tab; allocated only in mode 3.
	 */
	private ListMenu[] subLists;
	/**
	 * Set by layout when two or more sub-lists exist.
	 */
	private boolean hasTabs;


	/**
	 * Per-item alternating durations in milliseconds; the item is drawn during even segments and
	 * hidden during odd ones.
	 */
	int[][] blinkPattern;
	/**
	 * Milliseconds counted by update, masked to 28 bits so it stays non-negative for the blink
	 * modulo.
	 */
	private int tickCounter;
	/**
	 * When set and the items overflow, update bounces the list up and down on its own and the
	 * scroll arrows are hidden.
	 */
	public boolean paused;


	private boolean bouncingDown = true;
	private boolean bouncingUp = false;
	/**
	 * Text block painted instead of the plain header text; update advances BitmapFont while it
	 * exists.
	 */
	private TextBlock headerBox;

	/**
	 * Sets up an empty menu of itemCount slots, all marked -1 (empty). It must be called before
	 * any other method. Value arrays are created lazily by setValueItem and setSliderItem.
	 */
	public final void initialize(int mode, int itemCount, int alignFlags)
	{
		layoutMode = mode;
		selectedIndex = -1;
		scrollPos = 0;
		scrollDirection = 0;
		this.alignFlags = alignFlags;
		scrollRemainder = 0;
		headerAlign = alignFlags;
		itemTypes = new int[itemCount];
		for (int i = 0; i < itemCount; i++)
		{
			itemTypes[i] = -1;
		}
		itemLabels = new String[itemCount];
		itemWrappedLines = new String[itemCount][];
		itemActions = new int[itemCount];
		itemStates = new int[itemCount];
		itemImages = new Image[itemCount][];
		itemIndicators = new AnimationPlayer[itemCount];
		// Replaces the shared static arrows, so every menu draws the copies made by the most
		// recent initialize.
		s_upArrow = upArrowSprite.copy();
		s_downArrow = downArrowSprite.copy();
		this.itemCount = itemCount;
		headerDir = 1;

		hasHeader = false;
		subScrollDir = 1;

		if (mode == 3)
		{
			subLists = new ListMenu[itemCount];
		}

		softKeyMap[0] = -1;
		softKeyMap[1] = -1;

		// Null fonts leave the current ones in place, so the static defaults must be set for a new
		// menu to measure text.
		setFonts(headerFont, itemFont, footerFont);

		applyStyle(2);

		screenWidth = Device.getWidth();
		screenHeight = Device.getHeight();
		scrollBase = 0;

		cursorVisible = true;
	}


	/**
	 * Sets colours and flags for a numbered style. An unknown style changes no flags but still
	 * recomputes margins and records the number. Styles 2, 5, 6 and 7 leave some colours at their
	 * earlier values.
	 */
	public final void applyStyle(int style)
	{
		switch (style)
		{
			case 1:
				drawBackground = true;
				gradientStart = 0xFFFFFF;
				gradientEnd = 0xFFFFFF;
				titleAbove = false;
				drawTitleBackground = false;
				highlightColor = 0x90C0D6;
				bordered = false;
				scrollable = true;
				break;

			case 2:
				drawBackground = false;
				titleAbove = true;
				highlightColor = 0x97D920;
				bordered = false;
				scrollable = true;
				break;

			case 3:
				drawBackground = true;
				gradientStart = 0xCCFFCC;
				gradientEnd = 0x99FF99;
				titleAbove = false;
				drawTitleBackground = true;
				titleGradientStart = 0xCCCCFF;
				titleGradientEnd = 0x9999FF;
				highlightColor = 0x97D920;
				bordered = false;
				scrollable = true;
				break;

			case 4:
				drawBackground = true;
				gradientStart = 0xCCFFCC;
				gradientEnd = 0x99FF99;
				titleAbove = true;
				drawTitleBackground = true;
				titleGradientStart = 0xCCCCFF;
				titleGradientEnd = 0x9999FF;
				highlightColor = 0x97D920;
				bordered = true;
				scrollable = false;
				break;

			case 5:
				drawBackground = true;
				gradientStart = 0xCCFFCC;
				gradientEnd = 0x99FF99;
				titleAbove = false;
				drawTitleBackground = true;
				highlightColor = 0x97D920;
				bordered = true;
				scrollable = false;
				break;

			case 6:
				drawBackground = false;
				titleAbove = false;
				drawTitleBackground = true;
				titleGradientStart = 0xCCCCFF;
				titleGradientEnd = 0x9999FF;
				highlightColor = 0x97D920;
				bordered = false;
				scrollable = false;
				break;

			case 7:
				drawBackground = false;
				titleAbove = false;
				drawTitleBackground = true;
				titleGradientStart = 0xCCCCFF;
				titleGradientEnd = 0x9999FF;
				highlightColor = 0x97D920;
				bordered = true;
				scrollable = false;
				break;

			default:
				break;
		}

		// The border takes 4 pixels on each side outside the laid-out area, so the inner margin
		// shrinks to 1.
		if(bordered)
		{
			marginX = 1;
			marginY = 1;
		}
		else
		{
			marginX = 8;
			marginY = 8;
		}

		this.style = style;
	}


	public final void setHeader(String text, Image image, int align)
	{
		hasHeader = text != null || image != null;
		headerText = text;
		headerLines = null;
		headerBox = null;
		headerImage = image;
		headerAlign = align;

		// A TextBlock replaces plain header text only when there is no image and the resource
		// table contains that entry; its width is three quarters of the screen.
		if (image == null && text != null && ResourceTable.findResource(131458) != null)
		{
			headerBox = new TextBlock(text, Device.getWidth() >> 1, 5, 17,
				(Device.getWidth() * 3) / 4);
		}
	}

	public final void setHeaderIndicator(String text, AnimationPlayer indicator, int align)
	{
		setHeader(text, null, align);
		// An indicator alone is enough to show a header.
		hasHeader = hasHeader || indicator != null;
		headerIndicator = indicator;
	}


	public final void setItem(int index, int type, String label, Image[] images, int action)
	{
		// Refilling a used slot first clears it, releasing its animation players and moving the
		// selection if it pointed here.
		if (itemTypes[index] != -1)
		{
			clearItem(index);
		}

		itemTypes[index] = type;
		itemActions[index] = action;
		itemImages[index] = images;
		itemLabels[index] = label;
	}


	public final void setItem(int index, int type, String label,
	                                    AnimationPlayer indicator, int action)
	{
		setItem(index, type, label, (Image[]) null, action);
		itemIndicators[index] = indicator;
	}


	public final void setValueItem(int index, String label, Image[] images,
	                                 String[] values, Image[] valImages, int action)
	{
		// Type 5 is a value selector cycled with left, right or select.
		setItem(index, 5, label, images, action);

		if (itemValueIndex == null)
		{
			itemValueIndex = new int[itemCount];
			itemValueCount = new int[itemCount];
		}
		itemValueIndex[index] = 0;
		itemValueCount[index] = values != null ? values.length : 0;

		if (itemValueLabels == null)
		{
			itemValueLabels = new String[itemCount][];
		}
		itemValueLabels[index] = values;
		// The value count is the larger of the label and image array lengths; paintItem reads both
		// arrays with the same value index.
		itemValueCount[index] = Math.max(itemValueCount[index],
			valImages != null ? valImages.length : 0);

		if (itemValueImages == null)
		{
			itemValueImages = new Image[itemCount][];
		}
		itemValueImages[index] = valImages;

		// computeLayout and paintItem read this array for type 5 items, so it is created here even
		// when no value indicators are used.
		if (itemValueIndicators == null)
		{
			itemValueIndicators = new AnimationPlayer[itemCount];
		}
	}


	public final void setSliderItem(int index, String label, Image[] images,
	                                int currentVal, int maxVal, int action)
	{
		setItem(index, 4, label, images, action);

		if (itemValueIndex == null)
		{
			itemValueIndex = new int[itemCount];
			itemValueCount = new int[itemCount];
		}
		itemValueIndex[index] = currentVal;
		// Example: maxVal 5 gives 6 values (0..5), which paintItem draws as 5 bars.
		itemValueCount[index] = maxVal + 1;
	}

	/**
	 * subLists exists only in mode 3. A null subMenu leaves the slot empty, so it is neither
	 * selectable nor drawn as a tab.
	 */
	public final void setSubList(int index, ListMenu subMenu)
	{
		if (itemTypes[index] != -1)
		{
			clearItem(index);
		}

		if (subMenu != null)
		{
			itemTypes[index] = 7;
		}
		else
		{
			itemTypes[index] = -1;
		}

		subLists[index] = subMenu;
	}

	private void clearItem(int index)
	{
		// When the selected item is cleared, selection moves to the next selectable item. If that
		// search wrapped to an earlier index, the previous selectable item is taken instead.
		if (itemTypes[index] != -1 && selectedIndex == index)
		{
			selectedIndex = nextSelectable(index);
			if (selectedIndex < index)
			{
				selectedIndex = prevSelectable(index);
			}
		}

		if (itemImages != null) itemImages[index] = null;
		if (itemValueImages != null) itemValueImages[index] = null;

		if (itemIndicators != null && itemIndicators[index] != null)
		{
			itemIndicators[index].release();
			itemIndicators[index] = null;
		}
		if (itemValueIndicators != null && itemValueIndicators[index] != null)
		{
			itemValueIndicators[index].release();
			itemValueIndicators[index] = null;
		}

		// Also drops the wrapped lines, since layout reuses them when no label is present.
		itemLabels[index] = null;
		itemWrappedLines[index] = null;
		itemTypes[index] = -1;
		if (itemValueLabels != null) itemValueLabels[index] = null;
		if (subLists != null && subLists[index] != null)
		{
			subLists[index].release();
			subLists[index] = null;
		}
	}

	public final void setFonts(BitmapFont header, BitmapFont item, BitmapFont footer)
	{
		if (header != null)
		{
			titleFont = header;
			titleFontHeight = header.getHeight();
		}
		if (item != null)
		{
			bodyFont = item;
			bodyFontHeight = item.getHeight();
		}
		if (footer != null)
		{
			defaultFont = footer;
			defaultFontHeight = footer.getHeight();
		}
	}

	/**
	 * Runs a measuring layout, which keeps labels and skips selection, then returns the width the
	 * content needs. For example, width 240 with marginX 8 gives contentWidth 224; the widest item
	 * 150 then yields 240-(224-150)=166.
	 */
	public final int preferredWidth(int screenWidth)
	{
		layout(screenWidth, Integer.MAX_VALUE, true);

		int headerWidth = 0;
		// A header above the menu spans the screen, so only an inline header adds to the width.
		if (!titleAbove)
		{
			headerWidth = Math.max(0, headerTextWidth + headerImageWidth);
		}

		int preferred;
		if (layoutMode == 3)
		{
			if (bordered)
			{
				// Matches the 8 pixels that layout removes from a bordered menu, so the sub-lists
				// are measured in the same space.
				screenWidth -= 8;
			}

			int xOffset = hasTabs ? (leftTabWidth + rightTabWidth) : 0;
			xOffset = xOffset + (marginX << 1);

			int largestSubListSize = 0;
			for (int i = 0; i < itemCount; i++)
			{
				ListMenu subList;
				if ((subList = subLists[i]) != null)
				{
					// Each sub-list measures itself in the space left after tabs and margins, and
					// the widest one decides the width.
					largestSubListSize = Math.max(largestSubListSize, subList.preferredWidth(screenWidth - xOffset));
				}
			}

			preferred = Math.max(headerWidth, largestSubListSize + xOffset);
		}
		else
		{
			int maxItemWidth = 0;
			for (int i = 0; i < itemCount; i++)
			{
				maxItemWidth = Math.max(maxItemWidth, itemLayout[(i << 2) + 2]);
			}

			preferred = Math.max(headerWidth, width - (contentWidth - maxItemWidth));
		}

		if (bordered)
		{
			// Adds back the border that layout subtracted.
			preferred += 8;
		}
		return preferred;
	}

	/**
	 * Like preferredWidth, but returns the height needed for the visible items plus the header,
	 * margins and arrow space.
	 */
	public final int preferredHeight(int screenWidth, int screenHeight)
	{
		layout(screenWidth, screenHeight, true);

		int preferred;
		if (layoutMode == 3)
		{
			if (bordered)
			{
				screenWidth -= 8;
				screenHeight -= 8;
			}

			int xOffset = hasTabs ? (leftTabWidth + rightTabWidth) : 0;
			xOffset = xOffset + (marginX << 1);

			int yOffset = headerBarHeight;
			int largestSubListSize = 0;

			for (int i = 0; i < itemCount; i++)
			{
				ListMenu subList;
				if ((subList = subLists[i]) != null)
				{
					// Sub-lists sit below the header bar, so their height is measured in what
					// remains.
					largestSubListSize = Math.max(largestSubListSize, subList.preferredHeight(screenWidth - xOffset, screenHeight - yOffset));
				}
			}

			preferred = largestSubListSize + yOffset;
		}
		else
		{
			int menuHeight = Math.min(contentHeight, itemsHeight);
			if (layoutMode == 1)
			{
				int hasWrappedItem = 0;
				// Becomes 1 once any item has wrapped lines and stays 1.
				for (int i = itemCount; --i >= 0;) {
					hasWrappedItem = (hasWrappedItem == 0 && itemWrappedLines[i] == null) ? 0 : 1;
				}
				if (hasWrappedItem != 0)
				{
					int lineHeight = bodyFontHeight + 2;
					// Rounds up to whole text lines: lineHeight 14 and menuHeight 100 give 98,
					// which is below 100, so the result becomes 112.
					int rows = (menuHeight / lineHeight) * lineHeight;
					if (rows < menuHeight)
					{
						rows += lineHeight;
					}
					menuHeight = rows;
				}
			}
			else if (layoutMode == 0)
			{
				// Rounds down to whole rows: rowHeight 28 and menuHeight 100 give 84.
				int nonTruncatedHeight = (menuHeight / rowHeight) * rowHeight;
				menuHeight = nonTruncatedHeight;
			}

			// Keeps everything around the content (header, margins, arrow space) and swaps the
			// content height for the item height.
			preferred = height - (contentHeight - menuHeight);
		}

		if (bordered)
		{
			preferred += 8;
		}
		return preferred;
	}


	/**
	 * Sizes the menu and lays out its header and items. With preferred true it only measures:
	 * labels and header text are kept, and selection and scrolling are left alone.
	 */
	final void layout(int screenWidth, int screenHeight, boolean preferred)
	{
		if (bordered)
		{
			screenWidth -= 8;
			screenHeight -= 8;
		}

		width = screenWidth;
		height = screenHeight;

		if (layoutMode == 3)
		{
			int subListCount = 0;
			for (int i = 0; i < subLists.length; i++)
			{
				subListCount += subLists[i] != null ? 1 : 0;
			}
			// Tabs appear only when two or more sub-lists exist.
			hasTabs = subListCount > 1;
		}

		contentX = marginX;
		contentWidth = screenWidth - (marginX << 1);
		if (layoutMode == 3 && hasTabs)
		{
			contentWidth -= leftTabWidth + rightTabWidth;
			contentX += leftTabWidth;
		}

		if (hasHeader)
		{
			int imageWidth = 0;
			int imageHeight = 0;
			if (headerImage != null)
			{
				imageWidth = headerImage.getWidth() + 16;
				imageHeight = headerImage.getHeight();
			}
			if (headerIndicator != null)
			{
				// An indicator overrides the header image's size when both are present.
				imageWidth = headerIndicator.getAnchorW() + 16;
				imageHeight = headerIndicator.getAnchorH();
			}

			headerImageWidth = imageWidth;
			headerBarHeight = Math.max(titleFontHeight, imageHeight) + 12;

			// A header above the menu aligns against the whole screen width, an inline one against
			// the menu width.
			int usedWidth = (titleAbove ? this.screenWidth : width);

			if (headerText != null)
			{
				headerLines = new String[] { headerText };
			}

			int maxLineWidth = 0;
			boolean hasText = false;
			if (headerLines != null)
			{
				for (int i = 0; i < headerLines.length; i++)
				{
					maxLineWidth = Math.max(maxLineWidth, titleFont.measureWidth(headerLines[i]));
				}
				hasText = true;

				// After the final layout only headerLines remains, so later layouts reuse it;
				// setHeader clears it.
				if (!preferred)
				{
					headerText = null;
				}
			}

			if (hasText)
			{
				// Text width is capped by the room left beside the image. For example, usedWidth
				// 240, a 48-pixel image and 300-pixel text give min(300, 176)+16 = 192.
				headerTextWidth = Math.min(maxLineWidth, usedWidth - imageWidth - 16) + 16;
				imageWidth += headerTextWidth;
			}
			else
			{
				headerTextWidth = 0;
			}
			headerTextX = 0;

			if ((headerAlign & 1) != 0)
			{
				headerTextX = (usedWidth - imageWidth) >> 1;
			}
			else if ((headerAlign & 4) != 0)
			{
				headerTextX = usedWidth - imageWidth;
			}
		}
		else
		{
			headerBarHeight = 0;
		}

		computeLayout(preferred);

		if (preferred)
		{
			return;
		}

		if (layoutMode == 0)
		{
			// Centres the leftover space of a partial row when items overflow. For example,
			// contentHeight 100 and rowHeight 28 give 3 rows and move contentY down by 8.
			visibleRows = contentHeight / rowHeight;
			if (contentHeight < itemsHeight)
			{
				contentY += (contentHeight - visibleRows * rowHeight) >> 1;
			}
		}

		// Keeps the selection if it is selectable, otherwise moves to the nearest selectable item
		// before it, wrapping. For example, with items 0 and 2 selectable and selection 1, next
		// gives 2 and prev of 2 gives 0.
		if (selectedIndex == -1)
			selectedIndex = 0;
		selectedIndex = nextSelectable(selectedIndex);
		if (selectedIndex != -1)
			selectedIndex = prevSelectable(selectedIndex);

		// selectItem then scrolls so the selected row is visible.
		scrollPos = 0;
		if (selectedIndex != -1)
			selectItem(selectedIndex);

		// Until paint or setBounds stores a real origin, pointer positions translate far outside
		// the menu and hit nothing.
		drawX = Integer.MAX_VALUE;
		drawY = Integer.MAX_VALUE;
	}

	public final void setBounds(int x, int y, int screenWidth, int screenHeight)
	{
		lastX = 0;
		lastY = 0;
		drawX = 0;
		drawY = 0;
		// layout overwrites drawX and drawY, so the real origin is stored after it.
		layout(screenWidth, screenHeight, false);
		lastX = x;
		lastY = y;
		drawX = x;
		drawY = y;
	}

	public final void reset()
	{
		stopScrolling();
		scrollDirection = 0;
		// The header marquee waits 2000 ms before it first moves, because updateMarquee steps only
		// after the accumulator drops below zero.
		headerTickAccum = 2000;
		headerOffset = 0;
		tickCounter = 0;
		s_upArrow.setSequence(0, -1, true);
		s_downArrow.setSequence(0, -1, true);
		rightTabIcon.setSequence(0, -1, true);
		leftTabIcon.setSequence(0, -1, true);
	}

	/**
	 * Advances animations, scrolling and marquees by delta milliseconds. Returns the queued input
	 * result once, then null; in mode 3 it returns the selected sub-list's result instead.
	 */
	public final int[] update(int delta)
	{
		// automatic back-and-forth scrolling while paused
		if (itemsHeight > contentHeight && paused)
		{
			// Automatic scrolling moves one text line every 2500 ms. For example, with lineH 14,
			// 179 ms gives 1 pixel and leaves 179-178 = 1 ms of remainder.
			scrollRemainder += (delta);
			int scrollPixels = (scrollRemainder * (bodyFontHeight + 2)) / 2500;
			scrollRemainder -= (scrollPixels * 2500) / (bodyFontHeight + 2);

			// The direction flips at each end of the list; in that frame both branches run.
			if (bouncingDown)
			{
				scrollPos += scrollPixels;
				if (scrollPos >= itemsHeight - contentHeight)
				{
					bouncingDown = false;
					bouncingUp = true;
				}
			}
			if (bouncingUp)
			{
				scrollPos -= scrollPixels;
				if (scrollPos <= 0)
				{
					bouncingDown = true;
					bouncingUp = false;
				}
			}
		}

		if (headerBox != null)
		{
			BitmapFont.advance(delta);
		}

		tickCounter += delta;
		tickCounter &= 0xfffffff;

		if (scrollDirection != 0 && itemsHeight > contentHeight)
		{
			scrollRemainder += (delta);
			// Manual scrolling moves one text line every 300 ms, using the same remainder as the
			// automatic scroll.
			int scrollPixels = (scrollRemainder * (bodyFontHeight + 2)) / 300;
			scrollRemainder -= (scrollPixels * 300) / (bodyFontHeight + 2);

			if (scrollDirection == 2)
				scrollPos -= scrollPixels;
			else if (scrollDirection == 1)
				scrollPos += scrollPixels;

			// A release that arrived before this update stops scrolling now; otherwise the press
			// is marked as having scrolled, so a later release stops it.
			if (pressState == 2)
				scrollDirection = 0;
			else
				pressState = 1;

			scrollPos = Math.max(scrollPos, 0);
			scrollPos = Math.min(scrollPos, itemsHeight - contentHeight);
		}

		if (hasHeader)
		{
			if (headerIndicator != null)
				headerIndicator.advance((delta));

			if (headerLines != null)
			{
				// The header shares the scratch marquee fields with item labels, so its state is
				// swapped in and out.
				tickAccum			= headerTickAccum;
				tickOffset			= headerOffset;
				tickDir				= headerDir;
				updateMarquee((delta), titleFont.measureWidth(headerLines[0]), (headerTextWidth - 16));
				headerOffset	= tickOffset;
				headerDir		= tickDir;
				headerTickAccum	= tickAccum;
			}
		}

		for (int i = 0; i < itemCount; i++)
		{
			if (itemIndicators[i] != null && itemIndicators[i] != null)
				itemIndicators[i].advance((delta));

			if (itemValueIndicators != null && itemValueIndicators[i] != null)
				itemValueIndicators[i].advance((delta));

			// Only the selected item's first wrapped line scrolls sideways.
			if (i == selectedIndex && itemWrappedLines[i] != null)
			{
				tickAccum	= subScrollAccum;
				String[] scrollLines;
				if ((scrollLines = itemWrappedLines[i]) != null)
				{
					tickOffset			= subScrollOffset;
					tickDir				= subScrollDir;
					updateMarquee((delta), fontForItem(i).measureWidth(scrollLines[0]), (itemTextWidth[i] - 16));
					subScrollOffset	= tickOffset;
					subScrollDir	= tickDir;
				}
				subScrollAccum = tickAccum;
			}
		}

		// A sub-list skips this step because its parent has already advanced the shared arrows
		// this frame.
		if (!s_updatingSubList)
		{
			s_upArrow.advance(delta);
			s_downArrow.advance(delta);
		}

		if (layoutMode == 1)
		{
			// Mode 1 shows sequence 2 on the arrow for the active direction; the other modes play
			// sequence 1 once after a step and return to 0 when it finishes.
			int upSeq = (scrollDirection == 2) ? 2 : 0;
			if (upSeq != s_upArrow.getSequenceIndex())
			{
				s_upArrow.setSequence(upSeq, -1, true);
			}
			int downSeq = (scrollDirection == 1) ? 2 : 0;
			if (downSeq != s_downArrow.getSequenceIndex())
			{
				s_downArrow.setSequence(downSeq, -1, true);
			}
		}
		else
		{
			if (s_upArrow.isFinished())
				s_upArrow.setSequence(0, -1, true);
			if (s_downArrow.isFinished())
				s_downArrow.setSequence(0, -1, true);
		}

		if (layoutMode == 3 && hasTabs && leftTabIcon != null)
		{
			if (!s_updatingSubList)
			{
				leftTabIcon.advance(delta);
				rightTabIcon.advance(delta);
			}
			if (leftTabIcon.isFinished())
				leftTabIcon.setSequence(0, -1, true);
			if (rightTabIcon.isFinished())
				rightTabIcon.setSequence(0, -1, true);
		}

		if (layoutMode == 3 && selectedIndex != -1)
		{
			ListMenu current = subLists[selectedIndex];

			// The flag is cleared again before returning, so only the nested call sees it.
			s_updatingSubList = true;
			int[] result = current.update(delta);
			s_updatingSubList = false;
			return result;
		}

		if (hasPendingKey)
		{
			hasPendingKey = false;
			return pendingKeyEvent;
		}

		return null;
	}

	private boolean canScrollUp()
	{
		// The arrow also stays visible at the top while its pressed sequence 1 plays.
		if(paused)									return false;
		if(itemsHeight <= contentHeight)			return false;
		if(	scrollPos > 0 ||
			s_upArrow.getSequenceIndex() == 1)		return true;
		else										return false;
	}

	private boolean canScrollDown()
	{
		if(paused)									return false;
		if(itemsHeight <= contentHeight)			return false;
		if(	(scrollPos + contentHeight < itemsHeight) ||
			s_downArrow.getSequenceIndex() == 1)		return true;
		else										return false;
	}


	/**
	 * Draws the header, background, border, visible items, tabs and arrows at the given origin,
	 * restoring the caller's clip at the end. It stores the final origin so pointer input can be
	 * mapped back.
	 */
	public final void paint(Graphics g, int drawX, int drawY)
	{
		if (bordered)
		{
			// The border occupies the 4 pixels around the laid-out area, so content starts inside
			// it.
			drawX += 4;
			drawY += 4;
		}

		int outerClipX = g.getClipX();
		int outerClipY = g.getClipY();
		int outerClipW = g.getClipWidth();
		int outerClipH = g.getClipHeight();

		int hdrX = 0, hdrY = 0, hdrW = 0, hdrH = 0;
		int bgX = drawX, bgY = drawY;
		int bgW = width, bgH = height;

		if (hasHeader)
		{
			if (titleAbove)
			{
				hdrX = titleX;
				hdrY = titleY;
				hdrW = screenWidth;
			}
			else
			{
				hdrX = drawX;
				hdrY = drawY;
				hdrW = this.width;
			}
			hdrH = headerBarHeight;
		}

		if (hasHeader && drawTitleBackground)
		{
			g.setClip(hdrX, hdrY, hdrW, hdrH);
			fillGradient(g, hdrX, hdrY, hdrW, hdrH, titleGradientStart, titleGradientEnd, 2);
			// The title background covers the top of the box, so the body gradient starts below
			// it.
			bgY += hdrH;
			bgH -= hdrH;
		}

		if (drawBackground)
		{
			g.setClip(bgX, bgY, bgW, bgH);
			fillGradient(g, bgX, bgY, bgW, bgH, gradientStart, gradientEnd, 1);
		}

		if (bordered)
		{
			// An inline title is framed together with the body, so the rectangle is grown back
			// over the header.
			if (!titleAbove && drawTitleBackground)
			{
				bgY -= hdrH;
				bgH += hdrH;
			}
			bgX -= 4;
			bgY -= 4;
			bgW += 8;
			bgH += 8;

			int cx = g.getClipX(), cy = g.getClipY();
			int cw = g.getClipWidth(), ch = g.getClipHeight();
			g.setClip(bgX, bgY, bgW, bgH);

			// Three rings in 0x0000FF with a ring of gradientStart between the second and third.
			g.setColor(0xFF);
			g.drawRect(bgX, bgY, bgW - 1, bgH - 1);
			g.drawRect(bgX + 1, bgY + 1, bgW - 3, bgH - 3);
			g.drawRect(bgX + 3, bgY + 3, bgW - 7, bgH - 7);
			g.setColor(gradientStart);
			g.drawRect(bgX + 2, bgY + 2, bgW - 5, bgH - 5);
			g.setClip(cx, cy, cw, ch);
		}

		int topPos = drawY;
		if (hasHeader)
		{
			int hdrContentX = hdrX + headerTextX;

			g.setClip(hdrContentX, hdrY, hdrW, headerBarHeight);
			paintIndicators(g, -2, hdrContentX, hdrY, headerImageWidth, hdrH);

			if (headerBox != null)
			{
				// The header block is drawn with a full-screen clip, shifted down to the header's
				// y.
				g.setClip(0, 0, Device.getWidth(), Device.getHeight());
				g.translate(0, hdrY);
				headerBox.paint(g);
				g.translate(0, -hdrY);
			}
			else
			{
				paintText(g, -2, hdrContentX + headerImageWidth, hdrY, headerTextWidth, hdrH);
			}

			topPos += headerBarHeight;
		}

		g.setClip(drawX, topPos, width, (height) - (headerBarHeight));
		// A list shorter than the content area is shifted to the middle or the bottom according to
		// alignFlags.
		if (itemsHeight < contentHeight && layoutMode != 3)
		{
			if((alignFlags & 2) != 0)		drawY += ((contentHeight - itemsHeight) >> 1);
			else if((alignFlags & 8) != 0)	drawY += (contentHeight - itemsHeight);
		}

		if (layoutMode == 0)
		{
			for (int i = 0; i < itemCount; i++)
			{
				int itemX = drawX + contentX + itemLayout[i << 2];
				int itemY = itemLayout[(i << 2) + 1] - scrollPos;
				int itemW = itemLayout[(i << 2) + 2];
				int itemH = itemLayout[(i << 2) + 3];

				// Mode 0 draws only rows that lie fully inside the content area.
				if (itemY >= 0 && (itemY + itemH) <= contentHeight)
				{
					int itemPaintY = itemY + (drawY + contentY);
					g.setClip(drawX + contentX, drawY + contentY, contentWidth, contentHeight);
					paintItem(g, i, itemX, itemPaintY, itemW, itemH, drawX);
				}
			}
		}
		else if (layoutMode == 1)
		{
			for (int i = 0; i < itemCount; i++)
			{
				int itemX = itemLayout[i << 2] + contentX;
				int itemY = itemLayout[(i << 2) + 1] + contentY - scrollPos;
				int itemW = itemLayout[(i << 2) + 2];
				int itemH = itemLayout[(i << 2) + 3];
				// Mode 1 draws any item that overlaps the content area; the clip cuts off partial
				// lines.
				if ((itemY + itemH) >= contentY && itemY < (contentY + contentHeight))
				{
					g.setClip(drawX + contentX, drawY + contentY, contentWidth, contentHeight);
					paintItem(g, i, drawX + itemX, drawY + itemY, itemW, itemH, drawX);
				}
			}
		}
		else if (layoutMode == 3)
		{
			if (selectedIndex != -1)
			{
				ListMenu menu = subLists[selectedIndex];
				g.setClip(drawX + contentX, drawY + contentY, contentWidth, contentHeight);
				menu.paint(g, drawX + contentX, drawY + contentY);
			}

			if (hasTabs)
			{
				g.setClip(drawX + contentX - leftTabWidth, drawY + contentY,
					contentWidth + leftTabWidth + rightTabWidth, contentHeight);

				int leftTabCenterX = drawX + contentX - leftTabWidth + (leftTabWidth >> 1);
				int rightTabCenterX = drawX + contentX + contentWidth + rightTabWidth - leftTabWidth + (leftTabWidth >> 1);
				int tabCenterY = drawY + contentY + (contentHeight >> 1);

				int leftTabX = leftTabCenterX - (leftTabIcon.getAnchorW() >> 1);
				int leftTabY = tabCenterY - (leftTabIcon.getAnchorH() >> 1);
				leftTabIcon.draw(g, leftTabX + leftTabIcon.getAnchorX(), leftTabY + leftTabIcon.getAnchorY());
				int rightTabX = rightTabCenterX - (rightTabIcon.getAnchorW() >> 1);
				int rightTabY = tabCenterY - (rightTabIcon.getAnchorH() >> 1);
				rightTabIcon.draw(g, rightTabX + rightTabIcon.getAnchorX(), rightTabY + rightTabIcon.getAnchorY());
			}
		}

		{
			// Arrows sit outside the content clip, so they are drawn with the caller's clip.
			int arrowScreenX = drawX + arrowCenterX;
			int upArrowScreenY = drawY + upArrowY;
			if (canScrollUp())
			{
				int arrowX = arrowScreenX - (s_upArrow.getAnchorW() >> 1);
				int arrowY = upArrowScreenY - (s_upArrow.getAnchorH() >> 1);
				g.setClip(outerClipX, outerClipY, outerClipW, outerClipH);
				s_upArrow.draw(g, arrowX + s_upArrow.getAnchorX(),
					arrowY + s_upArrow.getAnchorY());
			}
			if (canScrollDown())
			{
				int arrowX = arrowScreenX - (s_downArrow.getAnchorW() >> 1);
				int arrowY = (drawY + downArrowY) - (s_downArrow.getAnchorH() >> 1);
				g.setClip(outerClipX, outerClipY, outerClipW, outerClipH);
				s_downArrow.draw(g, arrowX + s_downArrow.getAnchorX(),
					arrowY + s_downArrow.getAnchorY());
			}
		}

		g.setClip(outerClipX, outerClipY, outerClipW, outerClipH);

		// Stored after the border and alignment offsets so handlePointer measures from the same
		// origin that was painted.
		this.drawX = drawX;
		this.drawY = drawY;
	}

	public final void paintDefault(Graphics g)
	{
		paint(g, lastX, lastY);
	}

	/**
	 * Kind 0 is handled as a press, mapped through Device.getKeyAction; 1 is handled as a release;
	 * 3 is handled as a soft key compared with softKeyMap. In mode 3, left and right switch tabs
	 * and the key is still passed to the selected sub-list.
	 */
	public final void handleKey(int keyCode, int kind)
	{
		if (layoutMode == 3)
		{
			if (hasTabs && kind == 0)
			{
				int key = Device.getKeyAction(keyCode);
				if (key == Canvas.KEY_NUM4)
				{
					int target = prevSelectable(selectedIndex);
					if (target != -1)
					{
						selectItem(target);
						stopScrolling();
					}
					leftTabIcon.setSequence(1, 1, true);
				}
				else if (key == Canvas.KEY_NUM6)
				{
					int target = nextSelectable(selectedIndex);
					if (target != -1)
					{
						selectItem(target);
						stopScrolling();
					}
					rightTabIcon.setSequence(1, 1, true);
				}
			}
			if (selectedIndex != -1)
			{
				subLists[selectedIndex].handleKey(keyCode, kind);
				return;
			}
		}

		int result = -1;
		// While a result is waiting for update to collect it, further key input is dropped.
		if (!hasPendingKey)
		{
			switch (kind)
			{
				case 0:
				{
					int key = Device.getKeyAction(keyCode);
					// Left and right change a slider or value item. A slider clamps to 0..count-1,
					// while a value wraps: with 3 values, left from 0 gives (-1+3)%3 = 2.
					if (layoutMode == 0 && selectedIndex != -1
						&& (itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5)
						&& itemStates[selectedIndex] != 1)
					{
						int previous = itemValueIndex[selectedIndex];
						if (key == Canvas.KEY_NUM4)
						{
							itemValueIndex[selectedIndex]--;
						}
						else if (key == Canvas.KEY_NUM6)
						{
							itemValueIndex[selectedIndex]++;
						}
						if (itemTypes[selectedIndex] == 4)
						{
							itemValueIndex[selectedIndex] = Math.max(Math.min(itemValueIndex[selectedIndex], itemValueCount[selectedIndex] - 1), 0);
						}
						else
						{
							itemValueIndex[selectedIndex] = (itemValueIndex[selectedIndex] + itemValueCount[selectedIndex]) % itemValueCount[selectedIndex];
						}
						if (itemValueIndex[selectedIndex] != previous)
						{
							result = 1;
						}
					}

					// In mode 0 select fires an action item or steps a value item forward,
					// wrapping: a slider with 6 values goes from 5 to 0. Other modes report soft
					// key 0 instead.
					if (key == Canvas.KEY_NUM5)
					{
						if (layoutMode == 0)
						{
							if (selectedIndex != -1 && itemStates[selectedIndex] != 1)
							{
								if (itemTypes[selectedIndex] == 0)
								{
									result = 1;
									break;
								}
								if (itemTypes[selectedIndex] != 5 && itemTypes[selectedIndex] != 4)
								{
									break;
								}
								itemValueIndex[selectedIndex] = (itemValueIndex[selectedIndex] + 1) % itemValueCount[selectedIndex];
								result = 1;
							}
							break;
						}
						if (softKeyMap[0] != -1)
						{
							result = 0;
							keyCode = softKeyMap[0];
						}
						break;
					}

					if (key == Canvas.KEY_NUM2)
					{
						if (layoutMode == 0)
						{
							// Moves up to the previous selectable item, wrapping from the top to
							// the last one, and flashes the up arrow if more remains above.
							int target = prevSelectable(selectedIndex);
							if (target != -1)
							{
								selectItem(target);
								if (canScrollUp())
									s_upArrow.setSequence(1, 2, true);
								stopScrolling();
							}
							break;
						}
						// Mode 1 has no selection to move; it starts continuous scrolling until
						// release.
						if (layoutMode == 1)
						{
							scrollDirection = 2;
							pressState = 0;
						}
						break;
					}

					if (key == Canvas.KEY_NUM8)
					{
						if (layoutMode == 0)
						{
							int target = nextSelectable(selectedIndex);
							if (target != -1)
							{
								selectItem(target);
								if (canScrollDown())
									s_downArrow.setSequence(1, 2, true);
								stopScrolling();
							}
							break;
						}
						if (layoutMode == 1)
						{
							scrollDirection = 1;
							pressState = 0;
						}
					}
					break;
				}

				case 1:
					// Stop now if update has already scrolled; otherwise mark the release so the
					// next update scrolls once and then stops.
					if (pressState == 1)
					{
						scrollDirection = 0;
						break;
					}
					pressState = 2;
					break;

				case 3:
					// In mode 0 the second soft key gives a key result, and the first activates an
					// enabled selected item, stepping its value first. In other modes any soft key
					// gives a key result.
					if (layoutMode == 0)
					{
						if (keyCode == softKeyMap[1])
						{
							result = 0;
						}
						if (selectedIndex != -1 && itemStates[selectedIndex] != 1 && keyCode == softKeyMap[0])
						{
							if (itemTypes[selectedIndex] == 4 || itemTypes[selectedIndex] == 5)
							{
								itemValueIndex[selectedIndex] = (itemValueIndex[selectedIndex] + 1) % itemValueCount[selectedIndex];
							}
							result = 1;
						}
						break;
					}
					result = 0;
					break;

				default:
					break;
			}
		}

		if (result != -1)
		{
			hasPendingKey = true;
			pendingKeyEvent[0] = result;
			// Result 1 reports the item's action; result 0 reports the key code, which select may
			// have replaced with softKeyMap[0].
			if (result == 1)
			{
				pendingKeyEvent[1] = itemActions[selectedIndex];
				return;
			}
			pendingKeyEvent[1] = keyCode;
		}
	}

	/**
	 * Fills h rows in bands of step pixels, interpolating each channel linearly from c1 on row 0
	 * to c2 on row h-1. The last band is cut short: h 5 and step 2 give bands at 0, 2 and 4, the
	 * last one pixel tall.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int step)
	{
		if (c1 != c2)
		{
			int r1 = (c1 >> 16) & 0xFF;
			int g1 = (c1 >> 8) & 0xFF;
			int b1 = c1 & 0xFF;
			int dr = ((c2 >> 16) & 0xFF) - r1;
			int dg = ((c2 >> 8) & 0xFF) - g1;
			int db = (c2 & 0xFF) - b1;
			for (int i = 0; i < h; i += step)
			{
				if ((i + step) > h) step = h - i;
				g.setColor((r1 + (i * dr) / (h - 1)),
							(g1 + (i * dg) / (h - 1)),
							(b1 + (i * db) / (h - 1)));
				g.fillRect(x, y + i, w, step);
			}
		}
		else
		{
			g.setColor(c1);
			g.fillRect(x, y, w, h);
		}
	}


	/**
	 * Computes the content box and each item's size and position in itemLayout, and places the
	 * scroll arrows. In mode 3 it instead lays out every sub-list inside the content area. It
	 * reallocates the per-item layout arrays on every call.
	 */
	final void computeLayout(boolean preferred)
	{
		int startY;
		if (hasHeader)
		{
			startY = headerBarHeight;
			// An inline header is followed directly by content; one drawn above the menu gets the
			// margin too.
			if (titleAbove)
				startY += marginY;
		}
		else
		{
			startY = marginY;
		}

		contentY = startY;
		// Content is limited both by the menu's height and by the bottom of the screen area, minus
		// scrollBase.
		int screenBottom = titleY + screenHeight - scrollBase;
		int fullHeight = Math.min(height - contentY - marginY, screenBottom - contentY);
		// height left when room is kept for the scroll arrows
		int arrowedHeight = Math.min(height - marginY - downArrowHeight, screenBottom) - contentY - upArrowHeight;

		int maxImgWidth = 0, maxImgHeight = 0;
		boolean hasValueItems = false;
		// Mode 0 uses one icon column and row height for all items, so every image and every
		// indicator sequence is measured, padded by 16 wide and 12 tall.
		if (layoutMode == 0)
		{
			for (int i = 0; i < itemCount; i++)
			{
				Image[] images;
				if ((images = itemImages[i]) != null)
				{
					for (int j = 0; j < images.length; j++)
					{
						if (images[j] != null)
						{
							maxImgWidth = Math.max(maxImgWidth, images[j].getWidth() + 8 + 8);
							maxImgHeight = Math.max(maxImgHeight, images[j].getHeight() + 4 + 4 + 4);
						}
					}
				}
				AnimationPlayer indicator;
				if ((indicator = itemIndicators[i]) != null)
				{
					for (int d = 0; d < indicator.getSequenceCount(); d++)
					{
						indicator.setSequence(d, -2, true);
						maxImgWidth = Math.max(maxImgWidth, indicator.getAnchorW() + 16);
						maxImgHeight = Math.max(maxImgHeight, indicator.getAnchorH() + 12);
					}
				}
				hasValueItems = hasValueItems || itemTypes[i] == 4 || itemTypes[i] == 5;
				if(itemTypes[i] == 5)
				{
					Image[] valueImages;
					if ((valueImages = itemValueImages[i]) != null)
					{
						for (int j = 0; j < valueImages.length; j++)
						{
							if (valueImages[j] != null)
							{
								maxImgHeight = Math.max(maxImgHeight, valueImages[j].getHeight() + 12);
							}
						}
					}
					AnimationPlayer valueIndicator;
					if ((valueIndicator = itemValueIndicators[i]) != null)
					{
						for (int d = 0; d < valueIndicator.getSequenceCount(); d++)
						{
							valueIndicator.setSequence(d, -2, true);
							maxImgHeight = Math.max(maxImgHeight, valueIndicator.getAnchorH() + 12);
						}
					}
				}
			}
		}
		itemLayout = new int[itemCount << 2];
		itemIconWidth = new int[itemCount];
		itemTextWidth = new int[itemCount];
		if (layoutMode == 1)
		{
			itemIconLines = new int[itemCount];
		}
		if (hasValueItems)
		{
			sliderWidth = new int[itemCount];
			itemValueWidth = new int[itemCount];
		}

		if (layoutMode == 0)
		{
			// A row is as tall as the largest icon or the tallest item font plus 12.
			rowHeight = Math.max(maxImgHeight, this.defaultFontHeight + 12);
			if(itemFonts != null)
			{
				for (int i = 0; i < itemCount; i++)
				{
					if(itemFonts[i] != null)
					{
						rowHeight = Math.max(rowHeight, itemFonts[i].getHeight() + 12);
					}
				}
			}
		}
		else if (layoutMode == 3)
		{
			// Measuring skips sub-list layout; the final pass hands each sub-list its screen area
			// and lays it out at the tab content width. Mode 3 has no rows of its own, so it
			// returns here.
			if(!preferred)
			{
				contentY = headerBarHeight;
				contentHeight = height - headerBarHeight;
				int subX = 0, subY = contentY;
				int areaW = width, areaH = contentHeight;
				if (bordered)
				{
					subX += 4;
					subY += 4;
				}
				for (int i = 0; i < itemCount; i++)
				{
					ListMenu subMenu;
					if ((subMenu = subLists[i]) != null)
					{
						subMenu.titleX			= subX;
						subMenu.titleY			= subY;
						subMenu.screenWidth		= areaW;
						subMenu.screenHeight	= areaH;
						subMenu.scrollBase		= scrollBase;
						subMenu.layout(contentWidth, areaH, false);
					}
				}
			}
			return;
		}

		for (int i = 0; i < itemCount; i++)
		{
			BitmapFont font = fontForItem(i);
			int lineHeight = font.getHeight();

			int iconWidth = 0, itemHeight = 0;
			if (layoutMode == 0)
			{
				iconWidth	= maxImgWidth;
				itemHeight	= maxImgHeight;
			}
			else if (itemImages[i] != null)
			{
				iconWidth = itemImages[i][0].getWidth() + 16;
				itemHeight = itemImages[i][0].getHeight();
			}
			else if (itemIndicators[i] != null)
			{
				iconWidth = itemIndicators[i].getAnchorW() + 16;
				itemHeight = itemIndicators[i].getAnchorH();
			}
			itemIconWidth[i] = iconWidth;

			int itemWidth = 0;
			// A value item reserves the widest value image column plus the widest value label and
			// 16 pixels of padding.
			if (itemTypes[i] == 5)
			{
				int valueImgW = 0;
				Image[] valImages;
				if ((valImages = itemValueImages[i]) != null)
				{
					for (int j = 0; j < valImages.length; j++)
					{
						if (valImages[j] != null)
						{
							valueImgW = Math.max(valueImgW, valImages[j].getWidth() + 16);
						}
					}
				}
				AnimationPlayer valIndicator;
				if ((valIndicator = itemValueIndicators[i]) != null)
				{
					for (int d = 0; d < valIndicator.getSequenceCount(); d++)
					{
						valIndicator.setSequence(d, -2, true);
						valueImgW = Math.max(valueImgW, valIndicator.getAnchorW() + 16);
					}
				}
				sliderWidth[i] = valueImgW;

				int valTextW = 0;
				if (itemValueLabels[i] != null)
				{
					for (int j = 0; j < itemValueLabels[i].length; j++)
					{
						String valStr;
						if ((valStr = itemValueLabels[i][j]) != null)
						{
							valTextW = Math.max(valTextW, font.measureWidth(valStr));
						}
					}
					valTextW += 16;
				}
				itemValueWidth[i] = valTextW;

				itemWidth += valueImgW + valTextW;
			}
			else if (itemTypes[i] == 4)
			{
				// Bars are 12 wide at a 13-pixel pitch with 16 pixels of padding. For example, 6
				// values give 5 bars: 12+4*13+16 = 80.
				int sliderImgW = 12 + ((itemValueCount[i] - 2) * 13) + 16;
				sliderWidth[i] = sliderImgW;
				itemValueWidth[i] = 0;
				itemWidth = sliderImgW;
			}

			// width and line count of an icon that wrapped text flows beside
			int wrapIconWidth = 0;
			int wrapIconLines = 0;
			if (layoutMode == 1)
			{
				if (itemImages[i] != null)
				{
					wrapIconWidth = itemImages[i][0].getWidth() + 16;
					int iconH = itemImages[i][0].getHeight();
					// Rounds the icon height up to whole lines: a 30-pixel icon with 14-pixel
					// lines spans (29/14)+1 = 3 lines.
					wrapIconLines = (iconH - 1) / (bodyFontHeight + 2) + 1;
				}
				else if (itemIndicators[i] != null)
				{
					wrapIconWidth = itemIndicators[i].getAnchorW() + 16;
					int iconH = itemIndicators[i].getAnchorH();
					wrapIconLines = (iconH - 1) / (bodyFontHeight + 2) + 1;
				}
				itemIconLines[i] = wrapIconLines;
			}
			else if (layoutMode == 0)
			{
				itemWidth += iconWidth;
			}

			// Without a new label, lines wrapped by an earlier layout are reused.
			String[] wrappedLabel = itemWrappedLines[i];
			String label;
			if ((label = itemLabels[i]) != null)
			{
				if (layoutMode == 0)
				{
					wrappedLabel = new String[] { label };
				}
				else
				{
					measuringFont = (layoutMode == 0) ? font : bodyFont;
					// wrapText measures with measuringFont, set here to bodyFont, leaving room for
					// padding and any value column.
					wrappedLabel = wrapText(label, contentWidth - 16 - itemWidth, wrapIconLines, wrapIconWidth);
					measuringFont = null;
				}
			}
			if (wrappedLabel != null)
			{
				BitmapFont wrapFont = bodyFont;
				if (layoutMode == 0)
				{
					wrapFont = font;
				}
				int maxLineW = 0;
				for (int k = 0; k < wrappedLabel.length; k++)
				{
					int lineW = wrapFont.measureWidth(wrappedLabel[k]);
					if (k < wrapIconLines)
						lineW += wrapIconWidth;
					maxLineW = Math.max(maxLineW, lineW);
				}
				// The text area is capped to what is left of the content width, then padded by 16.
				itemTextWidth[i] = Math.min(maxLineW, contentWidth - itemWidth - 16);
				itemTextWidth[i] += 16;
				itemWidth += itemTextWidth[i];

				// A mode 0 row is one font line plus 12; wrapped text takes bodyFontHeight+2 per
				// line.
				int textH = (layoutMode == 0) ? (lineHeight + 12) : (bodyFontHeight * (wrappedLabel.length) + (2 * wrappedLabel.length));

				itemHeight = Math.max(itemHeight, textH);

				// The final layout drops the label, so only itemWrappedLines remains until
				// setItemLabel supplies a new one.
				if (!preferred)
				{
					itemLabels[i] = null;
				}
				itemWrappedLines[i] = wrappedLabel;
			}
			else if (itemImages[i] == null && itemIndicators[i] == null)
			{
				itemHeight = 0;
			}

			if (layoutMode == 1 && wrappedLabel == null)
			{
				itemWidth += iconWidth;
			}

			// Value and slider items span the full width in the final layout so that their values
			// line up at the right edge.
			if (!preferred && (itemTypes[i] == 5 || itemTypes[i] == 4))
			{
				itemWidth = contentWidth;
			}

			// Rows share one height; empty items keep a height of 0.
			if (layoutMode == 0 && itemHeight > 0)
				itemHeight = rowHeight;
			itemLayout[(i << 2) + 2] = itemWidth;
			itemLayout[(i << 2) + 3] = itemHeight;
		}

		for (int i = 0; i < itemCount; i++)
		{
			// Left alignment leaves x at 0 from the freshly allocated array.
			if((alignFlags & 1) != 0)			itemLayout[(i << 2) + 0] = ((contentWidth - itemLayout[(i << 2) + 2]) >> 1);
			else if((alignFlags & 4) != 0)		itemLayout[(i << 2) + 0] = (contentWidth - itemLayout[(i << 2) + 2]);
		}

		// lay out once without scroll arrows, and again with them when needed
		boolean withArrows = false;
		do
		{
			if (withArrows)
			{
				contentY = startY + upArrowHeight;
				contentHeight = arrowedHeight;
				arrowCenterX = width >> 1;
				upArrowY = contentY - upArrowHeight + (upArrowHeight >> 1);
				downArrowY = contentY + contentHeight + (downArrowHeight >> 1);
			}
			else
			{
				contentHeight = fullHeight;
			}

			if (layoutMode == 1)
			{
				// Wrapped text gets 6 pixels of padding at top and bottom. The final layout trims
				// the height to whole lines and centres the rest: 100 pixels with 14-pixel lines
				// gives height 98 and contentY plus 1.
				contentY += 6;
				contentHeight -= 12;
				if (!preferred)
				{
					int wrapAny = 0;
					for(int i = itemCount; --i >= 0;) {
						wrapAny = (wrapAny == 0 && itemWrappedLines[i] == null) ? 0 : 1;
					}
					if (wrapAny != 0)
					{
						int lineH = bodyFontHeight + 2;
						contentY += (contentHeight % lineH) >> 1;
						contentHeight = (contentHeight / lineH) * lineH;
					}
				}
			}

			int cumulH = 0;
			for (int i = 0; i < itemCount; i++)
			{
				itemLayout[(i << 2) + 1] = cumulH;
				cumulH += itemLayout[(i << 2) + 3];
				// In mode 1 each item's bottom is rounded up to the line grid, so the next item
				// starts on a whole line.
				if (layoutMode == 1 && cumulH != 0)
				{
					cumulH = ((cumulH - 1) / (bodyFontHeight + 2) + 1) * (bodyFontHeight + 2);
				}
			}
			if (itemCount > 0)
			{
				// With no items, itemsHeight keeps its previous value.
				itemsHeight = itemLayout[((itemCount - 1) << 2) + 1] + itemLayout[((itemCount - 1) << 2) + 3];
			}

			if (withArrows)
			{
				withArrows = false;
			}
			else if (itemsHeight > contentHeight)
			{
				withArrows = true;
			}
			else if (scrollable)
			{
				if (layoutMode == 0 && arrowedHeight / rowHeight >= 3)
					withArrows = true;
				else if (layoutMode == 1 && arrowedHeight / (bodyFontHeight + 2) >= 3)
					withArrows = true;
			}
		}
		while (withArrows);
	}


	/**
	 * Returns the item's own font when one is set, else defaultFont.
	 */
	private BitmapFont fontForItem(int i)
	{
		if (itemFonts != null && itemFonts[i] != null)
		{
			return itemFonts[i];
		}
		return defaultFont;
	}

	/**
	 * Steps the offset by one pixel every 40 ms between -25 and overflow+25, reversing at each
	 * end. paintText uses only 0..overflow, so each end holds for 25 steps (1 s). For example,
	 * text 150 wide in 100 gives an overflow of 50 and a limit of 75.
	 */
	private void updateMarquee(int delta, int textWidth, int availW)
	{
		int overflow = textWidth - availW;
		if (overflow <= 0)
		{
			tickOffset = 0;
			return;
		}

		int limit = overflow + 25;

		tickAccum -= (delta);
		while (tickAccum < 0)
		{
			if (tickDir == 1)
			{
				tickOffset++;
			}
			else
			{
				tickOffset--;
			}

			if (tickOffset > limit)
			{
				tickOffset = limit;
				tickDir = 0;
			}
			else if (tickOffset < -25)
			{
				tickOffset = -25;
				tickDir = 1;
			}

			tickAccum += (40);
		}
	}

	/**
	 * Draws one item: mode 0 highlight, blink gating, icon and text, then the value image and
	 * label or the slider bars.
	 */
	private void paintItem(Graphics g, int index, int itemX, int y, int w, int h, int originX)
	{
		int textW = itemTextWidth[index];
		int iconW = itemIconWidth[index];
		// In mode 1 the wrapped lines already indent past the icon, so the text is not shifted
		// again.
		if (layoutMode == 1 && textW > 0)
		{
			iconW = 0;
		}
		else if (layoutMode == 0 && index == selectedIndex && cursorVisible)
		{
			g.setColor(highlightColor);
			g.fillRect(originX + contentX, y, contentWidth, h);

			g.setColor(0xFF, 0xFF, 0xFF);
			g.drawLine(originX + contentX, y, originX + contentX + contentWidth, y);
			g.drawLine(originX + contentX, y + h, originX + contentX + contentWidth, y + h);
		}

		boolean isBlinkOff = false;
		if (blinkPattern != null)
		{
			int[] seq = blinkPattern[index];
			if (seq != null)
			{
				int total = 0;
				for (int k = 0; k < seq.length; k++)
				{
					total += seq[k];
				}
				// Finds which segment of the cycle tickCounter falls in. For example, {500,250}
				// has a total of 750; tickCounter 1000 gives 250, segment 0 (shown), and 600 falls
				// in segment 1 (hidden).
				int elapsed = tickCounter % total;
				int cumulative = 0;
				for (int k = 0; k < seq.length; k++)
				{
					cumulative += seq[k];
					if (elapsed < cumulative)
					{
						isBlinkOff = (k & 1) == 1;
						break;
					}
				}
			}
		}

		if (isBlinkOff)		return;

		int iconX = itemX;
		int textX = itemX + iconW;
		// Right alignment puts the icon after the text in mode 0, or at the far right in the other
		// modes.
		if ((alignFlags & 4) != 0)
		{
			if (layoutMode == 0)
			{
				textX = itemX + w - textW - iconW;
				iconX = textX + textW;
			}
			else
			{
				textX = itemX;
				iconX = itemX + w - itemIconWidth[index];
			}
		}
		paintIndicators(g, index, iconX, y, itemIconWidth[index], h);
		paintText(g, index, textX, y, textW, h);

		if (itemTypes[index] == 5)
		{
			int valueW = itemValueWidth[index];
			int valueImgW = sliderWidth[index];
			// The value column sits at the right end of the item, or at its start when
			// right-aligned.
			int valueX = itemX + w - valueW - valueImgW;
			if ((alignFlags & 4) != 0)
			{
				valueX = itemX;
			}

			int valueIdx = itemValueIndex[index];
			if (itemValueImages[index] != null)
			{
				Image itemImage;
				if ((itemImage = itemValueImages[index][valueIdx]) != null)
				{
					g.drawImage(itemImage, valueX + (valueImgW >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			else if (itemValueIndicators[index] != null)
			{
				AnimationPlayer valueIndicator = itemValueIndicators[index];
				if (valueIdx != valueIndicator.getSequenceIndex())
				{
					valueIndicator.setSequence(valueIdx, -2, true);
				}
				valueIndicator.draw(g, valueX + valueIndicator.getAnchorX() + ((valueImgW - valueIndicator.getAnchorW()) >> 1),
					y + valueIndicator.getAnchorY() + ((h - valueIndicator.getAnchorH()) >> 1));
			}

			if (itemValueLabels[index] != null)
			{
				BitmapFont valFont = fontForItem(index);
				int fontH = valFont.getHeight();
				String valStr;
				if ((valStr = itemValueLabels[index][valueIdx]) != null)
				{
					valFont.drawText(g, valStr, valueX + valueImgW + 8, y + (h - fontH >> 1), Graphics.LEFT | Graphics.TOP);
				}
			}
			return;
		}
		if (itemTypes[index] == 4)
		{
			int sliderX = itemX + w - itemValueWidth[index] - sliderWidth[index];
			if ((alignFlags & 4) != 0)
			{
				sliderX = itemX;
			}
			int totalSegs = itemValueCount[index] - 1;
			int activeSeg = itemValueIndex[index];

			int barH = fontForItem(index).getHeight();
			// Bar s is barH*s/totalSegs tall with its bottom on a common baseline; bars up to the
			// current value are red. For example, barH 12 with 4 bars gives heights 3, 6, 9 and
			// 12.
			for (int s = 1; s <= totalSegs; s++)
			{
				int barX = sliderX + ((s - 1) * 13) + 8;
				int barY = y + (h + barH >> 1);
				int activeH = (barH * s) / totalSegs;

				if (activeSeg >= s)
					{g.setColor(0xFF0000);}
				else
					{g.setColor(0x000000);}

				g.fillRect(barX, barY - activeH, 12, activeH);
			}
		}
	}

	/**
	 * Draws the state image or indicator for an item, or for the header when index is -2, centred
	 * in a w-wide column.
	 */
	private void paintIndicators(Graphics g, int index, int x, int y, int w, int h)
	{
		boolean isHdr = (index == -2);

		int saveX = 0, saveY = 0, saveW = 0, saveH = 0;
		if (isHdr)
		{
			saveX = g.getClipX();
			saveY = g.getClipY();
			saveW = g.getClipWidth();
			saveH = g.getClipHeight();
			// The header image may extend past the header clip, so the clip is widened to the
			// screen and restored at the end.
			g.setClip(0, 0, Device.getWidth(), Device.getHeight());
		}

		int subIndex = 0;
		if (!isHdr && layoutMode != 1)
		{
			// Sub-index 0 is normal, 1 selected, 2 any non-zero state, and 3 a value or slider at
			// zero; mode 1 and the header use 0.
			if (itemStates[index] == 0)
			{
				subIndex = (selectedIndex == index) ? 1 : 0;
			}
			else
			{
				subIndex = 2;
			}
			if ((itemTypes[index] == 5 || itemTypes[index] == 4) && itemValueIndex[index] == 0)
				subIndex = 3;
		}

		Image img = null;
		if (isHdr)
			img = headerImage;
		else if (itemImages[index] != null)
			img = itemImages[index][subIndex];
		if (img != null)
		{
			int imgX = x + (w - img.getWidth() >> 1);
			int imgY = y;
			if (isHdr || layoutMode == 0)
			{
				imgY += (h - img.getHeight()) >> 1;
			}
			else
			{
				// In mode 1 an icon with more text lines than it spans is centred within its own
				// lines; otherwise it is top-aligned.
				if(itemWrappedLines[index] != null && itemWrappedLines[index].length > itemIconLines[index])
				{
					int textH = itemIconLines[index] * (bodyFontHeight + 2) - 2;
					if(img.getHeight() > textH)
						textH += 2;
					imgY += ((textH - img.getHeight()) >> 1);
				}
			}
			g.drawImage(img, imgX, imgY, Graphics.LEFT | Graphics.TOP);
		}

		AnimationPlayer indicator = isHdr ? headerIndicator : itemIndicators[index];
		if (indicator != null)
		{
			if (subIndex != indicator.getSequenceIndex())
			{
				indicator.setSequence(subIndex, -2, true);
			}
			int indX = x + (w - indicator.getAnchorW() >> 1);
			int indY = y;
			if (isHdr || layoutMode == 0)
			{
				indY += (h - indicator.getAnchorH()) >> 1;
			}
			else
			{
				if(itemWrappedLines[index] != null && itemWrappedLines[index].length > itemIconLines[index])
				{
					int textH = itemIconLines[index] * (bodyFontHeight + 2) - 2;
					if(indicator.getAnchorH() > textH)
						textH += 2;
					indY += ((textH - indicator.getAnchorH()) >> 1);
				}
			}
			indicator.draw(g, indX + indicator.getAnchorX(), indY + indicator.getAnchorY());
		}

		if (isHdr)
		{
			g.setClip(saveX, saveY, saveW, saveH);
		}
	}

	/**
	 * Draws an item's or the header's text. Mode 1 draws only the wrapped lines that meet the
	 * clip; the other cases draw one vertically centred line that scrolls as a marquee when too
	 * wide.
	 */
	private void paintText(Graphics g, int index, int x, int y, int w, int h)
	{
		String[] lines;
		if (index == -2)
		{
			lines = headerLines;
		}
		else
		{
			lines = itemWrappedLines[index];
		}
		if (lines != null)
		{
			x += 8;

			int lineHeight = bodyFontHeight;
			BitmapFont font = this.bodyFont;
			if (index == -2)
			{
				lineHeight = titleFontHeight;
				font = this.titleFont;
			}
			else if (layoutMode == 0)
			{
				font = fontForItem(index);
				lineHeight = font.getHeight();
			}

			if (index != -2 && layoutMode == 1)
			{
				int lineH = lineHeight + 2;
				int rowY = y;
				int clipY = g.getClipY();
				int clipH = g.getClipHeight();
				int startLine = 0;
				if (rowY < clipY)
				{
					startLine = (clipY - rowY) / lineH;
				}
				int remainingH = clipY + clipH - (rowY + startLine * lineH);
				int maxLines = (remainingH == 0) ? 0 : ((remainingH - 1) / lineH + 1);
				int endLine = Math.min(startLine + maxLines, itemWrappedLines[index].length);

				int iconW = 0;
				int iconLines = 0;
				if (layoutMode == 1)
				{
					iconW = itemIconWidth[index];
					iconLines = itemIconLines[index];
				}

				for (int i = startLine; i < endLine; i++)
				{
					String line = itemWrappedLines[index][i];
					int tx = x, ty = rowY + lineH * i;
					// Lines beside the icon are shifted past it, or stop before it when
					// right-aligned.
					if (i < iconLines)
					{
						if ((alignFlags & 4) != 0)
						{
							tx += w - font.measureWidth(line) - 8 - iconW;
						}
						else
						{
							tx += iconW;
						}
					}
					else if ((alignFlags & 1) != 0)
					{
						tx += ((w - font.measureWidth(line)) >> 1) - 8;
					}
					else if ((alignFlags & 4) != 0)
					{
						tx += w - font.measureWidth(line) - 8;
					}
					font.drawText(g, line, tx, ty, Graphics.LEFT | Graphics.TOP);
				}
			}
			else
			{
				int textY = y + (h - lineHeight >> 1);
				int textW = font.measureWidth(lines[0]);
				boolean fits = textW <= w - 16;
				int cx = g.getClipX(), cy = g.getClipY();
				int cw = g.getClipWidth(), ch = g.getClipHeight();
				// Overlong text is clipped to the padded text area and shifted left by the marquee
				// offset, never past its end.
				if (!fits)
				{
					int clipRight = cx + cw, clipBottom = cy + ch;
					int nx = Math.max(cx, x);
					int ny = Math.max(cy, y);
					g.setClip(nx, ny, Math.max(nx, Math.min(clipRight, x + (w - 16))) - nx,
						Math.max(ny, Math.min(clipBottom, y + h)) - ny);
					if (index == -2)
					{
						if (headerOffset >= 0)
							x -= Math.min(textW - (headerTextWidth - 16), headerOffset);
					}
					else if (index == selectedIndex && subScrollOffset >= 0)
					{
						x -= Math.min(textW - (itemTextWidth[index] - 16), subScrollOffset);
					}
				}
				font.drawText(g, lines[0], x, textY, Graphics.LEFT | Graphics.TOP);
				g.setClip(cx, cy, cw, ch);
			}
		}
	}


	/**
	 * Kind 0 is handled as a press and 1 as a release, in screen coordinates made local with the
	 * stored draw origin. A press can switch tabs, tap the arrows, select a row or activate the
	 * selected row.
	 */
	public final void handlePointer(int pointerX, int pointerY, int kind)
	{
		int localX = pointerX - drawX;
		int localY = pointerY - drawY;

		if (layoutMode == 3)
		{
			if (hasTabs && kind == 0)
			{
				if (selectedIndex != -1)
				{
					int leftCenterX = contentX - leftTabWidth + (leftTabWidth >> 1);
					int rightCenterX = contentX + contentWidth + rightTabWidth - (leftTabWidth >> 1);
					int centerY = contentY + (contentHeight >> 1);
					int leftHitX = leftCenterX - (leftTabIcon.getAnchorW() >> 1);
					int hitY = centerY - (leftTabIcon.getAnchorH() >> 1);
					int leftHitW = leftTabIcon.getAnchorW();
					int leftHitH = leftTabIcon.getAnchorH();
					int rightHitX = rightCenterX - (rightTabIcon.getAnchorW() >> 1);
					int rightHitW = rightTabIcon.getAnchorW();
					int rightHitH = rightTabIcon.getAnchorH();
					if (localX >= leftHitX && localX < leftHitX + leftHitW && localY >= hitY && localY < hitY + leftHitH)
					{
						int target = prevSelectable(selectedIndex);
						if (target != -1)
						{
							selectItem(target);
							stopScrolling();
						}
						leftTabIcon.setSequence(1, 1, true);
					}
					else if (localX >= rightHitX && localX < rightHitX + rightHitW && localY >= hitY && localY < hitY + rightHitH)
					{
						int target = nextSelectable(selectedIndex);
						if (target != -1)
						{
							selectItem(target);
							stopScrolling();
						}
						rightTabIcon.setSequence(1, 1, true);
					}
				}
			}
			if (selectedIndex != -1)
			{
				// The sub-list subtracts its own stored origin, so absolute coordinates are passed
				// on.
				this.subLists[this.selectedIndex].handlePointer(localX + drawX, localY + drawY, kind);
				return;
			}
		}

		if (kind == 0)
		{
			if (itemsHeight > contentHeight)
			{
				// Hit areas around the arrows are larger than the sprites.
				if (localX >= (arrowCenterX - (s_upArrow.getAnchorW() << 1)) && localX < arrowCenterX + (s_upArrow.getAnchorW() << 1)
					&& localY >= (upArrowY - (s_upArrow.getAnchorH() << 1)) && localY < upArrowY + s_upArrow.getAnchorH())
				{
					if (layoutMode == 0)
					{
						int target = prevSelectable(selectedIndex);
						if (target != -1)
						{
							selectItem(target);
							if (canScrollUp())
								s_upArrow.setSequence(1, 1, true);
							stopScrolling();
							return;
						}
					}
					else
					{
						scrollDirection = 2;
						pressState = 1;
					}
					return;
				}
				if (localX >= (arrowCenterX - (s_downArrow.getAnchorW() << 1)) && localX < (arrowCenterX + (s_downArrow.getAnchorW() << 1))
					&& localY >= (downArrowY - s_downArrow.getAnchorH()) && localY < (downArrowY + (s_downArrow.getAnchorH() << 1)))
				{
					if (layoutMode == 0)
					{
						int target = nextSelectable(selectedIndex);
						if (target != -1)
						{
							selectItem(target);
							if (canScrollDown())
								s_downArrow.setSequence(1, 1, true);
							stopScrolling();
							return;
						}
					}
					else
					{
						scrollDirection = 1;
						pressState = 1;
					}
					return;
				}
			}

			if (layoutMode == 0)
			{
				int visibleH = visibleRows * rowHeight;
				// Only whole visible rows respond; a tap on the selected enabled row activates it,
				// and a tap elsewhere selects that row.
				if (localX >= contentX && localX < contentX + contentWidth && localY >= contentY && localY < contentY + visibleH)
				{
					for (int i = 0; i < itemCount; i++)
					{
						int absItemY = contentY + itemLayout[(i << 2) + 1] - scrollPos;
						int itemH = itemLayout[(i << 2) + 3];
						if (localY >= absItemY && localY < absItemY + itemH)
						{
							if (selectedIndex == i)
							{
								if (itemStates[selectedIndex] != 1)
								{
									boolean fire = false;
									if (itemTypes[i] == 0)
									{
										fire = true;
									}
									else if (itemTypes[i] == 5 || itemTypes[i] == 4)
									{
										itemValueIndex[i] = (itemValueIndex[i] + 1) % itemValueCount[i];
										fire = true;
									}
									if (fire)
									{
										// A pointer activation queues its result without looking
										// at hasPendingKey.
										hasPendingKey = true;
										pendingKeyEvent[0] = 1;
										pendingKeyEvent[1] = itemActions[i];
										return;
									}
								}
							}
							else
							{
								selectItem(i);
								stopScrolling();
							}
							return;
						}
					}
				}
			}
		}
		else if (kind == 1)
		{
			scrollDirection = 0;
		}
	}

	/**
	 * Selects index if it is selectable, otherwise the next selectable item, then scrolls by whole
	 * rows.
	 */
	public final void selectItem(int index)
	{
		selectedIndex = nextSelectable(index - 1);
		if (selectedIndex == -1)
			return;

		subScrollAccum = 0;
		subScrollOffset = 0;
		subScrollDir = 0;

		if (itemsHeight > contentHeight)
		{
			// Clamps the current row so the item lands near the middle, within
			// 0..rows-visibleRows. For example, 10 rows, 5 visible and item 7 give row 5; item 1
			// gives row 0.
			int curRow = (scrollPos) / rowHeight;
			int maxScrollRow = (itemsHeight) / rowHeight;
			int itemRow = (itemLayout[(selectedIndex << 2) + 1]) / rowHeight;
			int minRow = itemRow - (visibleRows >> 1);
			int maxRow = itemRow - ((visibleRows - 1) >> 1);
			int newRow = Math.min(Math.max(Math.min(Math.max(curRow, minRow), maxRow), 0), maxScrollRow - visibleRows);
			scrollPos = newRow * rowHeight;
		}
		else
		{
			scrollPos = 0;
		}

		subScrollDir = 0;
		subScrollOffset = 0;
	}

	/**
	 * Splits label into lines no wider than maxW, with iconW less on the first iconLines lines.
	 * The two-character sequence backslash-n forces a break. Lines break at the last space that
	 * fits, otherwise after the last '.' or '/', otherwise before the overflowing character.
	 */
	private String[] wrapText(String label, int maxW, int iconLines, int iconW)
	{
		char[] breakChars = {'.', '/'};

		// Outlined system fonts lose 2 pixels of line width.
		int lineLimit = maxW - ((measuringFont.image == null && measuringFont.hasOutline) ? 2 : 0);

		int start = 0;
		int segmentEnd = 0;
		int length = label.length();

		Vector lines = new Vector();
		int lineCount = 0;

		if (label.length() == 0)
		{
			lines.addElement(label);
		}

		while (segmentEnd < length)
		{
			if ((segmentEnd = label.indexOf("\\n", start)) == -1)
			{
				segmentEnd = length;
			}

			boolean segmentDone = false;
			while (!segmentDone)
			{
				int end = start;
				int currentWidth = 0;
				int breakpointIdx = -1;
				int limit = lineLimit;
				if (lineCount < iconLines)
				{
					limit -= iconW;
				}

				// Stops one character past the limit when the line overflows, or at the end of the
				// segment.
				while (currentWidth <= limit && end < segmentEnd)
				{
					char ch = label.charAt(end);
					int charW;
					if (measuringFont.image != null)
					{
						charW = measuringFont.charWidths[measuringFont.getCharIndex(ch)] + measuringFont.charSpacing;
					}
					else
					{
						charW = measuringFont.systemFont.charWidth(ch);
					}
					currentWidth += charW;
					end++;
					if (ch == ' ')
					{
						breakpointIdx = end;
					}
				}

				if (end == segmentEnd && currentWidth <= limit)
				{
					segmentDone = true;
				}
				else if (breakpointIdx != -1)
				{
					// Ends the line before the space; the space is skipped below.
					end = breakpointIdx - 1;
				}
				else
				{
					// no space on the line: break after a '.' or '/' if there is one
					end--;
					boolean breakFound = false;
					for (int splitIdx = end; splitIdx > start && !breakFound; splitIdx--)
					{
						char ch = label.charAt(splitIdx);
						int charIdx = breakChars.length;
						while (--charIdx >= 0 && !breakFound)
						{
							if (ch == breakChars[charIdx])
							{
								end = splitIdx + 1;
								breakFound = true;
							}
						}
					}
				}

				lines.addElement(label.substring(start, end));
				lineCount++;

				if (segmentDone && end < length)
				{
					// Skips the two-character break marker.
					end += 2;
				}
				else if (breakpointIdx != -1)
				{
					end++;
				}

				start = end;
			}
		}

		String[] wrapped = new String[lines.size()];
		for (int k = 0; k < wrapped.length; k++)
		{
			wrapped[k] = (String) lines.elementAt(k);
		}
		return wrapped;
	}

	/**
	 * Registers the soft keys again for the new selection; the first is left out for an item with
	 * state 1. In mode 1 it returns to the top; in mode 3 it resets the current sub-list.
	 */
	private void stopScrolling()
	{
		Device.clearSoftKeys();
		if (layoutMode == 3)
		{
			if (selectedIndex != -1)
			{
				subLists[selectedIndex].reset();
			}
		}
		else
		{
			int state = 0;
			if (itemStates != null && selectedIndex < itemStates.length && selectedIndex != -1)
			{
				state = itemStates[selectedIndex];
			}
			if (softKeyMap[0] != -1 && state != 1)
			{
				Device.setSoftKey(softKeyMap[0], 0);
			}
			if (softKeyMap[1] != -1)
			{
				Device.setSoftKey(softKeyMap[1], 0);
			}
			if (layoutMode == 1)
			{
				scrollPos = 0;
			}
			subScrollAccum = 0;
		}
		if (layoutMode == 3 && hasTabs)
		{
			leftTabIcon.setSequence(0, -1, true);
			rightTabIcon.setSequence(0, -1, true);
		}
	}

	/**
	 * Returns the first selectable index after index, wrapping (itemCount 3 and index 2 give 0),
	 * or -1 when none is found. Starting from -1 checks item 0 first.
	 */
	private int nextSelectable(int index)
	{
		if (itemCount == 0)
		{
			return -1;
		}
		int remaining = itemCount;
		do
		{
			index = (index + 1) % itemCount;
			if (remaining-- <= 0)
			{
				return -1;
			}
		}
		while (!isSelectable(index));
		return index;
	}

	private int prevSelectable(int index)
	{
		if (itemCount == 0)
		{
			return -1;
		}
		// With no selection, the search starts from the last item.
		if (index == -1)
		{
			index = 0;
		}
		int remaining = itemCount;
		do
		{
			index = (index + itemCount - 1) % itemCount;
			if (remaining-- <= 0)
			{
				return -1;
			}
		}
		while (!isSelectable(index));
		return index;
	}

	private boolean isSelectable(int index)
	{
		// Action, slider, value and sub-list items can be selected; empty and other types cannot.
		if (itemTypes[index] != 0 && itemTypes[index] != 4 && itemTypes[index] != 5 && itemTypes[index] != 7)
		{
			return false;
		}
		return true;
	}

	/**
	 * Clears every item, which releases their indicators and nested sub-lists recursively.
	 */
	public final void release()
	{
		if (itemTypes != null)
		{
			for (int i = 0; i < itemCount; i++)
			{
				clearItem(i);
			}
		}
		if (headerIndicator != null)
		{
			headerIndicator.release();
		}
	}

	public final int getCursorY()
	{
		int currentY;
		// Mode 0 adds the setBounds origin; the other modes return a position relative to the
		// menu. Both require a selection.
		if (layoutMode == 0)
		{
			currentY = lastY + contentY + itemLayout[(selectedIndex << 2) + 1] - scrollPos;
		}
		else
		{
			currentY = contentY + itemLayout[(selectedIndex << 2) + 1] - scrollPos;
		}
		return currentY;
	}

	public final int getSelectedHeight()
	{
		return itemLayout[(selectedIndex << 2) + 3];
	}

	/**
	 * Sets a new label and lays out again as a final pass. The new label is wrapped in place of
	 * the stored lines, but the selection is not rechecked.
	 */
	public final void setItemLabel(int index, String label)
	{
		scrollPos = 0;
		itemLabels[index] = label;
		computeLayout(false);
	}
}
