/*
 * A modal box that opens, shows a ListMenu of result lines under an optional title TextBlock, and
 * closes again. advance drives state 1, which grows progress to 300, state 2, which shows content,
 * runs a tally and takes input, and state 3, which shrinks progress to 0, after which state
 * becomes 0 and advance returns true once. paint scales the box with progress and builds its
 * border from frames: 0 top edge, 1 top-right, 2 right edge, 3 bottom-right, 4 bottom edge, 5
 * bottom-left, 6 left edge, 7 top-left, 8 optional fill. The show methods replace menu and label;
 * close starts the shrink.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScorePopup {
	private ListMenu menu;
	private TextBlock label;
	private int width;
	private int height;
	private int top;
	private int state;
	private int progress;
	private int elapsed;
	private AnimationPlayer[] frames;
	private boolean tallying = false;
	private int total;
	private int reward;
	private int bonus;
	private int timer;
	/**
	 * kind selects the row of frameIds and how the border is drawn; kind 3 has no border and
	 * frames stays null.
	 */
	private int kind;
	private static final int[] colors = new int[]{16777215, 16777215, 16777215, 16777215};
	private static int[][] frameIds = new int[][]{{131438, 131439, 131440, 131441, 131442, 131443, 131444, 131445}, {131448, 131449, 131450, 131451, 131452, 131453, 131454, 131455, -1}, {131463, 131464, 131465, 131466, 131467, 131468, 131469, 131470, 131471}};

	/**
	 * height -1 fits the box to the menu and top -1 centres it. With a title, text fills row 0 and
	 * the title becomes the label; without one, row 0 shows text or, given an iconId, that icon
	 * with the null title.
	 */
	ScorePopup(int width, int height, int kind, int top, String title, String text, int iconId) {
		this(width, height, kind);
		if(top != -1) {
			this.top = top;
		}

		this.menu = new ListMenu();
		this.menu.initialize(1, 4, 3);
		this.menu.setFonts(SharedUi.titleFont, GameScreen.defaultFont, SharedUi.smallFont);
		this.menu.applyStyle(2);
		this.menu.setFonts(SharedUi.smallFont, SharedUi.smallFont, null);
		if(title != null) {
			if(text != null) {
				this.menu.setItem(0, 1, text, (Image[])null, -1);
			}
		} else if(iconId == -1) {
			this.menu.setItem(0, 1, text, (Image[])null, -1);
		} else {
			this.menu.setItem(0, 1, title, new AnimationPlayer(ImageCache.loadAnimation(iconId, true)), -1);
		}

		if(height == -1) {
			// Fitting is capped at the full screen height.
			int fitted = this.menu.preferredHeight(width, Device.getHeight() * 100 / 100);
			this.menu.layout(width, fitted, false);
			this.height = fitted;
			if(top == -1) {
				// Example: screen height 320 and fitted height 100 give top 110.
				this.top = Device.getHeight() / 2 - fitted / 2;
			}
		} else {
			this.menu.layout(width, height, false);
		}

		this.menu.reset();
		if(title != null) {
			int labelY = this.top;
			if(this.kind == 2) {
				// Kind 2 raises the label to 70% of top, so 110 becomes 77.
				labelY = labelY * 70 / 100;
			}

			this.label = new TextBlock(title, Device.getWidth() >> 1, labelY, 3, width);
		}

	}

	/**
	 * Rows fill in order with no gaps: score, then level, a blank spacer plus the icon row for
	 * gain, then bonus, each skipped when its value is -1.
	 */
	ScorePopup(BitmapFont font, int width, String title, int score, int level, int gain, int bonusValue) {
		this(width, -1, 1);
		this.menu = new ListMenu();
		this.menu.initialize(1, 4, 3);
		if(font != null) {
			this.menu.setFonts(font, font, font);
		} else {
			this.menu.setFonts(SharedUi.titleFont, SharedUi.labelFont, SharedUi.smallFont);
		}

		this.menu.applyStyle(2);
		int row = 0;
		this.menu.setItem(row++, 1, new StringBuffer().append(SharedUi.scoreLabel).append(" ").append(score).toString(), (Image[])null, -1);

		if(level != -1) {
			this.menu.setItem(row++, 1, new StringBuffer().append(SharedUi.levelLabel).append(" ").append(level).toString(), (Image[])null, -1);
		}

		if(gain != -1) {
			this.menu.setItem(row++, 1, "", (Image[])null, -1);
			this.menu.setItem(row++, 1, "" + "+ " + gain, ResourceTable.findResource(131192), -1);
		}

		if(bonusValue != -1) {
			this.menu.setItem(row, 1, "" + SharedUi.bonusLabel + " " + bonusValue, (Image[])null, -1);
		}

		this.layout();
		this.label = new TextBlock(title, Device.getWidth() >> 1, this.top, 3, width);
	}

	ScorePopup(int width, String text) {
		this(width, -1, 1, -1, null, text, -1);
	}

	/**
	 * A non-negative amount shows the success line and, if showAmount, a spacer and the amount
	 * with its icon; a negative amount shows only the fail line.
	 */
	public final void showCount(BitmapFont font, String title, int amount, boolean showAmount) {
		this.menu = new ListMenu();
		this.menu.initialize(1, 3, 3);
		this.menu.setFonts(font, font, font);
		this.menu.applyStyle(2);
		if(amount >= 0) {
			this.menu.setItem(0, 1, SharedUi.successText, (Image[])null, -1);
			if(showAmount) {
				this.menu.setItem(1, 1, "", (Image[])null, -1);
				this.menu.setItem(2, 1, "" + "+ " + amount, ResourceTable.findResource(131192), -1);
			}
		} else {
			this.menu.setItem(0, 1, SharedUi.failText, (Image[])null, -1);
		}

		this.layout();
		this.setLabel(title);
	}

	/**
	 * Row 0 is the large achievement icon; each further row names one queued achievement from
	 * column 2 of its table row. Draining the queue this way also clears the tracker's dirty flag
	 * and sets its flagged flag.
	 */
	public final void showMenu() {
		this.menu = new ListMenu();
		this.menu.initialize(1, GameData.achievementTable.length, 3);
		this.menu.setFonts(GameScreen.defaultFont, GameScreen.defaultFont, GameScreen.defaultFont);
		this.menu.applyStyle(2);
		int row = 0;
		// The result is discarded; the call only makes sure the tracker exists.
		AchievementTracker.getInstance();
		this.menu.setItem(row++, 1, null, AchievementTracker.createLargeIcon(), -1);

		while(AchievementTracker.getInstance().hasPending()) {
			int achievementId = AchievementTracker.getInstance().pollUnlocked();
			this.menu.setItem(row++, 1, Device.getText(GameData.achievementTable[achievementId][2]), (Image[])null, -1);
		}

		this.layout();
		this.setLabel(Device.getText(77));
	}

	private void setLabel(String text) {
		this.label = new TextBlock(text, Device.getWidth() >> 1, this.top, 3, this.width);
	}

	/**
	 * While height is still -1 this fits and re-centres the box; once a height is stored, later
	 * calls keep that height and top.
	 */
	private void layout() {
		if(this.height == -1) {
			int fitted = this.menu.preferredHeight(this.width, Device.getHeight() * 100 / 100);
			this.menu.layout(this.width, fitted, false);
			this.height = fitted;
			this.top = (Device.getHeight() >> 1) - (fitted >> 1);
		} else {
			this.menu.layout(this.width, height, false);
		}

		this.menu.reset();
	}

	public final void showChoice(int mapIndex, boolean success) {
		this.menu = new ListMenu();
		this.menu.initialize(1, 5, 3);
		this.menu.setFonts(GameScreen.defaultFont, GameScreen.defaultFont, GameScreen.defaultFont);
		this.menu.applyStyle(2);
		// The win or lose word fills text 268; the image row and message differ by outcome, the
		// message naming the district at mapIndex.
		String outcome = success?Device.getText(112):Device.getText(113);
		this.menu.setItem(0, 1, Device.format(Device.getText(268), new String[]{outcome}), (AnimationPlayer)null, -1);
		if(success) {
			this.menu.setItem(1, 1, "", ResourceTable.findResource(131395), -1);
			this.menu.setItem(2, 1, Device.format(Device.getText(270), new String[]{Device.getText(MapScreen.districtNameIds[mapIndex])}), (Image[])null, -1);
		} else {
			this.menu.setItem(1, 1, "", ResourceTable.findResource(131394), -1);
			this.menu.setItem(2, 1, Device.format(Device.getText(269), new String[]{Device.getText(MapScreen.districtNameIds[mapIndex])}), (Image[])null, -1);
		}

		this.layout();
		this.setLabel(Device.getText(267));
	}

	public final void showStats(BitmapFont font, String title, int score, int total, int reward, int bonus) {
		this.menu = new ListMenu();
		this.menu.initialize(1, 5, 3);
		this.menu.setFonts(font, font, font);
		this.menu.applyStyle(2);
		int row = 0;
		this.menu.setItem(row++, 1, new StringBuffer().append(SharedUi.scoreLabel).append(" ").append(score).toString(), (Image[])null, -1);

		// Rows 1 and 2 exist only when total is negative. advance chooses its mode by the sign of
		// bonus, so the rows it writes line up only when a negative total comes with a
		// non-negative bonus, or a non-negative total with a negative bonus.
		if(total < 0) {
			this.menu.setItem(row++, 1, "" + SharedUi.rewardLabel + " " + reward, (Image[])null, -1);
			this.menu.setItem(row++, 1, "" + SharedUi.bonusText + " " + bonus, (Image[])null, -1);
		}

		// The count row starts at "0"; advance rewrites it as the tally runs.
		this.menu.setItem(row, 1, "0", ResourceTable.findResource(131192), -1);
		this.total = total;
		this.reward = reward;
		this.bonus = bonus;
		this.tallying = true;
		this.timer = 0;
		this.layout();
		this.setLabel(title);
	}

	public final boolean isExpired() {
		// A 1000 ms wait plus 2000 ms of counting; skipToEnd's 5000 passes this at once and makes
		// the next advance show final values.
		return this.timer >= 3000;
	}

	public final void skipToEnd() {
		this.timer = 5000;
	}

	public final int getProgress() {
		return this.progress;
	}

	private void setItemText(int row, String text) {
		if(this.menu != null) {
			this.menu.itemLabels[row] = text;
			// Re-lays out the menu after a direct label write; does nothing without a menu.
			this.menu.computeLayout(false);
		}

	}

	public final void setPhase(int frameIndex) {
		for(int index = 0; index < this.frames.length; ++index) {
			this.frames[index].setFrameIndex(frameIndex);
		}

	}

	ScorePopup(int width, int height, int kind) {
		this.width = width;
		this.height = height;
		// With height -1, -1 >> 1 is -1, so top starts one pixel below centre until layout
		// replaces it.
		this.top = (Device.getHeight() >> 1) - (height >> 1);
		this.progress = 0;
		this.kind = kind;
		this.state = 1;
		this.menu = null;
		if(kind != 3) {
			this.frames = new AnimationPlayer[frameIds[kind].length];

			for(int index = 0; index < this.frames.length; ++index) {
				this.frames[index] = ResourceTable.findResource(frameIds[kind][index]);
			}

		}
	}

	ScorePopup(int width, int height, int top, int textId) {
		this(width, height, 3, top, null, Device.getText(textId), -1);
	}

	public final void paint(Graphics graphics) {
		int screenWidth = Device.getWidth();
		// Nothing appears until progress reaches 75 of 300.
		if(this.progress >= 75) {
			if(this.kind != 3) {
				int areaWidth = Device.getWidth();
				int areaHeight = Device.getHeight();
				// The box grows with progress: width 240 at progress 150 is 120, and Math.min
				// holds it at full size.
				int boxWidth = Math.min(this.width, this.width * Math.abs(this.progress) / 300);
				int boxHeight = Math.min(this.height, this.height * Math.abs(this.progress) / 300);
				int left = (areaWidth >> 1) - (boxWidth >> 1);
				int boxTop = this.top;
				// Sets with a ninth piece fill the box with that piece tiled across, or with a
				// gradient when it is null, and kind 2 paints a solid colour under it first; other
				// sets get a solid fill.
				if(this.frames.length > 8) {
					if(this.kind == 2) {
						graphics.setColor(colors[this.kind]);
						graphics.fillRect(left, boxTop, boxWidth, boxHeight);
					}

					graphics.setClip(left, boxTop, boxWidth, boxHeight);
					if(this.frames[8] != null) {
						int x = left;

						while(x < left + boxWidth) {
							this.frames[8].draw(graphics, x, boxTop);
							x += this.frames[8].getAnchorW();
						}
					} else {
						ListMenu.fillGradient(graphics, left, boxTop, boxWidth, boxHeight, 5681663, 16775649, 3);
					}
				} else {
					graphics.setColor(colors[this.kind]);
					graphics.fillRect(left, boxTop, boxWidth, boxHeight);
				}

				// Top and bottom edges are clipped to the box width so the last tile does not
				// overhang; the bottom edge steps by the top edge's width.
				graphics.setClip(left, 0, boxWidth, areaHeight);
				int pos;
				if(this.kind == 1 || this.kind == 2) {
					// leave room for the corner pieces
					for(pos = left + this.frames[7].getAnchorW() - this.frames[7].getAnchorX(); pos < left + boxWidth - this.frames[7].getAnchorW() + this.frames[7].getAnchorX(); pos += this.frames[0].getAnchorW()) {
						this.frames[0].draw(graphics, pos, boxTop);
					}
				} else {
					for(pos = left; pos < left + boxWidth; pos += this.frames[0].getAnchorW()) {
						this.frames[0].draw(graphics, pos, boxTop);
					}
				}

				for(pos = left; pos < left + boxWidth; pos += this.frames[0].getAnchorW()) {
					this.frames[4].draw(graphics, pos, boxTop + boxHeight);
				}

				// Side edges are clipped to the box height and step by the right edge's height.
				graphics.setClip(0, boxTop, areaWidth, boxHeight);
				pos = boxTop;

				while(pos < boxTop + boxHeight) {
					this.frames[2].draw(graphics, left + boxWidth, pos);
					this.frames[6].draw(graphics, left, pos);
					pos += this.frames[2].getAnchorH();
				}

				// Corners go last, unclipped, over the ends of the edges.
				graphics.setClip(0, 0, areaWidth, areaHeight);
				this.frames[1].draw(graphics, left + boxWidth, boxTop);
				this.frames[3].draw(graphics, left + boxWidth, boxTop + boxHeight);
				this.frames[5].draw(graphics, left, boxTop + boxHeight);
				this.frames[7].draw(graphics, left, boxTop);
			}

			if(this.menu != null) {
				if(this.state == 2) {
					int offset;
					// The menu drops below top by 27% of the label height, or a quarter of the
					// header font height without a label; kind 1 without a label gets no drop.
					if(this.label != null) {
						offset = (this.label.middle.getAnchorH() * 27 / 100);
					} else {
						offset = SharedUi.headerFont.getHeight() >> 2;
					}

					int menuTop;
					if(this.kind == 1 && this.label == null) {
						menuTop = this.top;
					} else {
						menuTop = this.top + offset;
					}

					this.menu.paint(graphics, screenWidth / 2 - this.width / 2, menuTop);
					if(this.label != null) {
						this.label.paint(graphics);
					}
				}
			}
		}
	}

	public final boolean advance(int delta) {
		switch(this.state) {
		case 1:
			// Opening from 0 with delta 50 takes six calls to reach 300 and switch to state 2.
			this.progress = Math.min(this.progress + delta, 300);
			if(this.progress == 300) {
				this.setState(2);
			}
			break;
		case 2:
			this.elapsed += delta;
			if(this.menu != null) {
				this.menu.update(delta);
			}

			if(this.label != null) {
				BitmapFont.advance(delta);
			}

			if(this.tallying) {
				this.timer += delta;
				// after one second, count the reward and then the bonus into the total
				if(this.timer > 1000) {
					if(this.bonus >= 0) {
						// step is capped at 2000: its first 1000 ms count the reward, the next
						// 1000 the bonus. With reward 200 and bonus 100, timer 1500 shows 100
						// counted; timer 2500 shows 200 + 50 = 250 while the bonus row reads 50.
						int step = Math.min(2000, this.timer - 1000);
						int rewardShown;
						if(step >= 1000) {
							rewardShown = this.reward;
						} else {
							rewardShown = step * this.reward / 1000;
						}

						int bonusShown;
						if(step >= 1000) {
							bonusShown = (step - 1000) * this.bonus / 1000;
						} else {
							bonusShown = 0;
						}

						this.setItemText(1, new StringBuffer().append(SharedUi.rewardLabel).append(" ").append(this.reward - rewardShown).toString());
						this.setItemText(2, new StringBuffer().append(SharedUi.bonusText).append(" ").append(this.bonus - bonusShown).toString());
						this.setItemText(3, new StringBuffer().append("").append(rewardShown + bonusShown).toString());
						// Once fully counted, and while neither soft key 1 nor 3 reads 1, soft
						// keys are cleared and slot 0 of the menu's soft-key map is set to 1;
						// tallying stays on, so this repeats on later frames while the keys allow.
						if(rewardShown + bonusShown >= this.reward + this.bonus && Device.getSoftKey(1) != 1 && Device.getSoftKey(3) != 1) {
							Device.clearSoftKeys();
							this.setOption(1, 0);
						}
					} else {
						// Total mode counts linearly over 2000 ms: total 500 at timer 2000 shows
						// 1000*500/2000 = 250.
						int counted = Math.min(2000, this.timer - 1000) * this.total / 2000;
						this.setItemText(1, new StringBuffer().append("").append(counted).toString());
						if(counted >= this.total && Device.getSoftKey(1) != 1 && Device.getSoftKey(3) != 1) {
							Device.clearSoftKeys();
							this.setOption(1, 0);
						}
					}
				}
			}
			break;
		case 3:
			this.progress = Math.max(this.progress - delta, 0);
			if(this.progress == 0) {
				// Closing ends at state 0 and reports true for this call only.
				this.setState(0);
				return true;
			}
		}

		return false;
	}

	public final void onKeyPressed(int keyCode, int type) {
		if(this.state == 2) {
			// Types 0 and 1 pass keys to the menu except action 53, which closes only on type 0;
			// type 1 falls through to the break; type 3 always closes.
			switch(type) {
			case 0:
			case 1:
				switch(Device.getKeyAction(keyCode)) {
				case 53:
					if(type == 0) {
						this.close();
					}
					break;
				default:
					if(this.menu != null) {
						this.menu.handleKey(keyCode, type);
					}
				}
			case 2:
			default:
				break;
			case 3:
				this.close();
			}

		}
	}

	public final void onPointer(int x, int y, int type) {
		int screenHeight = Device.getHeight();
		if(this.state == 2) {
			// A type 0 press above the screen's bottom closes the popup; other type 0 and all type
			// 1 events go to the menu, which must exist.
			if(type == 0 && y < screenHeight && type == 0) {
				this.close();
			} else {
				if(type == 0 || type == 1) {
					this.menu.handlePointer(x, y, type);
				}

			}
		}
	}

	public final void close() {
		this.tallying = false;
		Device.clearSoftKeys();
		this.setState(3);
		// Also sets the shared GameScreen.quitRequested flag.
		GameScreen.quitRequested = true;
	}

	public final void setState(int state) {
		if(state == 2) {
			// Entering state 2 snaps progress to full so the box is drawn at full size.
			this.progress = 300;
		}

		this.state = state;
	}

	public final int getState() {
		return this.state;
	}

	public final void setOption(int value, int slot) {
		// Needs a menu to exist.
		this.menu.softKeyMap[slot] = value;
		this.menu.reset();
	}

	public final void reset() {
		// Resets only progress; state is unchanged.
		this.progress = 0;
	}

	public final int getLabelHeight() {
		return this.label != null?this.label.middle.getAnchorH():0;
	}
}
