/*
 * Loads a binary table of text and image ids and a separator-delimited link list, then builds one
 * ListMenu screen for each visible link plus two one-line side screens. loadMenu must run first:
 * it fills menuData, calls loadLinks, then buildMenu, which sets the shared static fields links,
 * linkCount, menuItems, leftMenu and rightMenu. run opens selectedUrl on the platform and resets
 * selectedIndex to -1 when that call returns false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable {
	static ListMenu mainMenu;
	static ListMenu[] menuItems;
	static String selectedUrl;
	static int itemCount;
	static int selectedIndex, pendingIndex;
	public static int focusIndex;

	static String[] links;

	static ListMenu rightMenu, leftMenu;

	static Image leftIcon,  rightIcon;

	static int menuId;
	private static int[][] menuData; // [0]=subLabelIds, [1]=labelIds, [2]=subIconIds, [3]=iconIds

	static int linkCount;

	// Reads the "!.!"-separated link list; null entries are hidden, "nolink" entries have no target
	private static String[] loadLinks() {
		String raw;
		if ((raw = Device.getProperty(5)) == null) return new String[]{"none"};
		int count = 0;

		int separator;
		// Counts segments. "a!.!b" gives 2, a trailing separator as in "a!.!" gives 1, and an
		// empty property gives 0, which yields an empty array.
		for(int start = 0; start < raw.length(); start = separator + "!.!".length()) {
			++count;
			if((separator = raw.indexOf("!.!", start)) == -1) {
				break;
			}
		}

		String[] result = new String[count];
		int pos = 0;
		String language = Device.getText(316);

		for(int i = 0; i < count; ++i) {
			int end;
			if ((end = raw.indexOf("!.!", pos)) == -1) {
				end = raw.length();
			}

			// An empty segment, as between two adjacent separators, becomes "nolink".
			if(pos < end) {
				String link;
				if("none".equals(link = raw.substring(pos, end)))
					result[i] = null;
				else if("nolink".equals(link)) {
					result[i] = "nolink";
				}else {
					// Each parameter is appended only when absent. The language check matches
					// "lng" without "=".
					if(link.indexOf("aid=") == -1) link += "&aid=1136";
					if(link.indexOf("clk=") == -1) link += "&clk=0";
					if(link.indexOf("car=") == -1) link += "&car=" + Device.getProperty(2);
					if(link.indexOf("lng") == -1) link += "&lng=" + language;
					result[i] = link;
				}
			} else result[i] = "nolink";

			// An application property may override the configured link
			String launchRef = Device.getAppProperty(("DCHOC-GMG-" + i));
			if (launchRef != null && !launchRef.equals("")) {
				String link = launchRef.trim();
				// A non-empty override replaces the computed entry. An override equal to "none" or
				// to property 25 hides the entry by setting it to null.
				if (link.equals("none") || link.equals(Device.getProperty(25)))
					link = null;
				result[i] = link;
			}

			// After the last segment this moves past the string's end, but the loop has already
			// run count times.
			pos = end + "!.!".length();
		}

		return result;
	}

	public void run() {
		if(GameMidlet.openPlatformUrl(selectedUrl)) return;
		selectedIndex = -1;
	}

	public static void loadMenu() {
		byte[] data = Device.loadData(65551);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteStream);

		try {
			byte entries = input.readByte();
			// The entries are read row by row, four ints each, into a column-major table, so each
			// inner array holds one field for all entries.
			menuData = new int[4][entries];

			for(int entry = 0; entry < entries; ++entry) {
				for(int column = 0; column < 4; ++column) {
					menuData[column][entry] = input.readInt();
				}
			}

			input.close();
			byteStream.close();
		} catch (IOException ex) {}

		Device.registerCommand(34, 315, 0);
		String[] loadedLinks = loadLinks();
		// The arguments reorder the rows: labels come from row 1, icons from row 3, sub-labels
		// from row 0 and sub-icons from row 2.
		buildMenu(menuData[1],menuData[3],menuData[0],menuData[2],loadedLinks,34,5);
	}

	private static void buildMenu(int[] labelIds, int[] iconIds, int[] subLabelIds, int[] subIconIds, String[] allLinks, int primaryKey, int secondaryKey) {
		int count = labelIds.length;
		String[] labels = new String[count];
		Image[] icons = new Image[count];
		String[] subLabels = new String[count];
		Image[] subIcons = new Image[count];

		for(int i = 0; i < count; ++i) {
			labels[i] = Device.getText(labelIds[i]);
			icons[i] = Device.loadImage(iconIds[i]);
			subLabels[i] = Device.getText(subLabelIds[i]);
			subIcons[i] = Device.loadImage(subIconIds[i]);
		}

		links = allLinks;
		linkCount = 0;

		for(int i = 0; i < allLinks.length; ++i) {
			if(allLinks[i] != null) ++linkCount;
		}

		menuId = 34;
		int arrowSpace = 0;
		// Arrow images load only when more than one link is visible. Their widths plus 10 pixels
		// are reserved, so two 8-pixel arrows narrow each screen by 26.
		if(linkCount > 1) {
			leftIcon = Device.loadImage(65549);
			rightIcon = Device.loadImage(65550);
			arrowSpace = leftIcon.getWidth() + rightIcon.getWidth() + 10;
		}

		// links is replaced by a compacted array without the null entries, so links[k] and
		// menuItems[k] describe the same link.
		links = new String[linkCount];
		menuItems = new ListMenu[linkCount];
		int index = 0;

		for(int src = 0; src < allLinks.length; ++src) {
			if(allLinks[src] != null) {
				links[index] = allLinks[src];
				boolean hasSubIcon = false;
				Image headerIcon = null;
				if(icons[src] != null) headerIcon = icons[src];
				String headerText = null;
				if(labels[src] != null) headerText = labels[src];
				Image subIcon = null;
				if(subIcons[src] != null) {
					subIcon = subIcons[src];
					hasSubIcon = true;
				}
				String subText = null;
				if(subLabels[src] != null) {
					subText = subLabels[src] + Device.getSuffix(2);
				}
				ListMenu screen;
				(screen = GameMidlet.createScreen()).initialize(1, 2, hasSubIcon ? 1 : 0);
				screen.setHeader(headerText, headerIcon, 1);
				if(subIcon != null) {
					screen.setItem(0, 1, null, new Image[]{subIcon}, 0);
					screen.setItem(1, 1, subText, (Image[])null, 0);
				} else {
					screen.setItem(0, 1, subText, (Image[])null, 0);
				}
				// Soft key 34 matches the command registered in loadMenu and menuId.
				screen.softKeyMap[0] = 34;
				screen.softKeyMap[1] = 5;
				screen.layout(Device.getWidth() - arrowSpace, Device.getHeight(), false);
				menuItems[index++] = screen;
			}
		}

		// Both side screens share title 55, show one text line each, and use the full screen
		// width.
		String title = Device.getText(55);
		(leftMenu = GameMidlet.createScreen()).initialize(1, 1, 0);
		leftMenu.setHeader(title, null, 1);
		leftMenu.setItem(0, 1, Device.getText(317), (Image[])null, 0);
		leftMenu.softKeyMap[0] = 1;
		leftMenu.layout(Device.getWidth(), Device.getHeight(), false);
		(rightMenu = GameMidlet.createScreen()).initialize(1, 1, 0);
		rightMenu.setHeader(title, null, 1);
		rightMenu.setItem(0, 1, Device.getText(318), (Image[])null, 0);
		rightMenu.softKeyMap[0] = 1;
		rightMenu.layout(Device.getWidth(), Device.getHeight(), false);
	}
}
