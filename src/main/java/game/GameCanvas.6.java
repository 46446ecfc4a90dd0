package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen canvas that also runs the game loop. run() polls input, applies it to the current
 * mode, and then either advances a scene transition or repaints, until inBackground is set.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static Font font;
	private Main main;
	private boolean dialogOpen;
	private boolean inBackground;
	private boolean loadPending;
	boolean active;
	private boolean nameInputOpen;
	boolean ready;
	static String statusText;
	private static String[] attrNames;
	private static int gold;
	private int energy;
	private Vector entries2 = new Vector();
	private static int animIndex;
	public static boolean keepOpen;
	private int animStep;
	private int menuIndex;
	/**
	 * menuCount and optionCount are fixed from their label arrays when the canvas is built. The
	 * cursors in modes 40 and 28 wrap within these counts.
	 */
	private int menuCount = mainMenuLabels.length;
	private static boolean confirmingSave;
	private static String[] menuLabels;
	public static boolean effectsDisabled;
	private int mainCursor;
	private int itemCursor;
	private int listCursor;
	private int scrollTop;
	private int visibleRows = 5;
	private int selectedRow;
	private Quest[] entries;
	private String[] lines;
	private int lineScroll;
	private int linesPerPage = 7;
	private static int currentSlot;
	private int optionCount = optionLabels.length;
	private static int starCount;
	private static boolean taskScreenOpen;
	private int taskStep;
	private static short[] attrValues;
	public static int tick;
	public static short[] stateValues;
	public static boolean busyFlag;
	static boolean pending;
	private byte prevMode;
	private byte mode;
	private byte sceneType;
	private int sceneFlags;
	private String[] sceneText;
	boolean dirty2;
	private boolean inDialog;
	boolean animated;
	int frameCounter = 0;
	private Sprite menuActor;
	public static boolean needsRedraw;
	private static boolean captionVisible;
	private static int idleCount;
	private static boolean inputLocked;
	private static boolean canRest;
	private static boolean fadingOut;
	private static boolean drawBusy;
	private static int fadeTick;
	private static int fadeLevel;
	public static boolean confirmed;
	private int choiceCount;
	private String dialogTitle;
	private String[] dialogLines;
	int choiceIndex;
	private static ItemList inventory;
	private static ItemList activeList;
	static int stepCount;
	static int[] intValues;
	static short[] shortValues;
	static int activeIndex;
	static byte[][][] layerData;
	static boolean battleActive;
	private static Object[] images;
	private static Player[] musicPlayers;
	public static boolean musicOn;
	private static int currentSound;
	private static int currentLoopCount;
	private static int prevKeys;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int doubleTapKey;
	private static int lastPressKey;
	private static int pressTimer;
	private static int inputState;
	private static boolean eventDone;
	private byte cursorDir;
	private int score;
	private int gridRows = 3;
	private int columns = 4;
	private int cursor;
	private int flippedCount;
	private int[] flippedIndexes;
	private boolean gridActive;
	private Sprite[] cards;
	private Sprite focusActor;
	private Vector eventQueue;
	private Vector effects;
	private FlowerSlot[] flowers;
	private String[] creditLines;

	/**
	 * Each pass of the loop does three things in order. It finds key edges, handles input for the
	 * current mode, and then either steps a pending scene transition or repaints and sleeps 50 ms.
	 */
	public final void run() {
		while (!this.inBackground) {
			try {
				// 獲取並檢查按鍵狀態
				int keys = inputState;
				// pressedKeys holds the bits that went down since the last pass, and releasedKeys
				// the bits that went up. For example, if prevKeys is 0b0110 and keys is 0b0011,
				// then pressed is 0b0001 and released is 0b0100.
				pressedKeys = keys & ~prevKeys;
				releasedKeys = prevKeys & ~keys;
				prevKeys = keys;
				++pressTimer;
				if (pressedKeys != 0) {
					// A double tap needs the exact same key mask pressed again fewer than 4 passes
					// after the first press. lastPressKey is then cleared, so a third quick press
					// starts a new sequence instead of reporting another double tap.
					if (lastPressKey != 0 && pressTimer < 4 && lastPressKey == pressedKeys) {
						doubleTapKey = pressedKeys;
						lastPressKey = 0;
					} else {
						pressTimer = 0;
						doubleTapKey = 0;
						lastPressKey = pressedKeys;
					}
				} else if (doubleTapKey != 0) {
					doubleTapKey = 0;
				}

				// 各個狀態的按鍵處理
				if (this.dialogOpen) {
					if (isSecondFlagSet(64)) {
						this.dialogOpen = false;
						playSound(currentSound, -1);
						clearInputFlags();
					}
				} else if (captionVisible) {
					if (isSecondFlagSet(144)) {
						clearInputFlags();
						hideScrollText();
					} else if (idleCount++ > 30) {
						hideScrollText();
					}
				} else if (confirmingSave) {
					if (isSecondFlagSet(176)) {
						saveGame();
						confirmingSave = false;
						showScrollText("\u4fdd\u5b58\u6210\u529f");
					} else if (isSecondFlagSet(64)) {
						confirmingSave = false;
					}
				} else if (!inputLocked && !inDialog) {
					// Input dispatches on prevMode, not mode. prevMode only takes the new scene
					// type when a transition finishes, so a scene gets no input while it is still
					// fading in.
					switch (prevMode) {
					case 2:
						if (isSecondFlagSet(32)) {
							enterScene((byte) 3, 7, null);
							musicOn = true;
						} else if (isSecondFlagSet(64)) {
							enterScene((byte) 3, 7, null);
							musicOn = false;
						}
						break;
					case 3: {
						// Mode 3 ignores the advance key until animStep reaches 16.
						if (animStep >= 16) {
							if (isSecondFlagSet(160)) {
								enterScene((byte) 40, 6, null);
							}
						}
					}
					break;
					case 5:
					case 6:
						if (isSecondFlagSet(64)) {
							if (effectsDisabled) {
								enterScene((byte) 28, 2, null);
							} else {
								enterScene((byte) 40, 2, null);
							}
						}
						break;
					case 10: {
						if (!battleActive && !busyFlag) {
							if (isSecondFlagSet(64)) {
								dialogOpen = true;
								stopSound(currentSound, false);
								clearInputFlags();
							} else if (!busyFlag) {
								if (isSecondFlagSet(32)) {
									enterScene((byte) 24, 4, null);
									clearInputFlags();
								} else {
									if (isSecondFlagSet(65536)) {
										// Look for a car among the owned items
										boolean hasCar = false;
										int count = inventory.count;
										for (int idx = 0; idx < count; idx++) {
											if (inventory.getItems()[idx].kind == 1) {
												hasCar = true;
												break;
											}
										}
										if (hasCar) {
											if (checkAllTwos()) {
												tryUpgrade();
											} else {
												showScrollText("\u6b64\u5904\u65e0\u6cd5\u4f7f\u7528");
											}
										} else {
											showScrollText("\u6ca1\u6709\u6c7d\u8f66");
										}
									}
								}
							}
						}
					}
					break;
					case 13:
						if (canRest) {
							enterScene((byte) 3, 7, null);
						}
						break;
					case 14:
						if (isSecondFlagSet(176) && energy > 100) {
							enterScene((byte) 4, 7, null);
						}
						break;
					case 23: {
						if (isSecondFlagSet(176)) {
							dialogLines = null;
							dialogTitle = null;
							confirmed = false;
							enterScene((byte) 10, 2, null);
						} else if (isSecondFlagSet(260)) {
							// choiceIndex wraps at both ends, so moving up from 0 goes to
							// choiceCount - 1 and moving down from the last choice goes to 0.
							choiceIndex--;
							if (choiceIndex < 0) {
								choiceIndex = choiceCount - 1;
							}
						} else if (isSecondFlagSet(2056)) {
							choiceIndex++;
							if (choiceIndex > choiceCount - 1) {
								choiceIndex = 0;
							}
						}
						break;
					}
					case 24: {
						if (isSecondFlagSet(256)) {
							mainCursor--;
							if (mainCursor < 0) {
								mainCursor = menuLabels.length - 1;
							}
						} else if (isSecondFlagSet(2048)) {
							mainCursor++;
							if (mainCursor > menuLabels.length - 1) {
								mainCursor = 0;
							}
						} else if (isSecondFlagSet(160)) {
							switch (mainCursor) {
							case 0:
								itemCursor = 0;
								enterScene((byte) 25, 4, null);
								break;
							case 1:
								listCursor = 0;
								entries = filterQuests(0);
								enterScene((byte) 26, 4, null);
								break;
							case 2:
								randomRange(inventory.filterByIds(new int[] { 0, 1, 2 }), 4, 25);
								enterScene((byte) 27, 4, null);
								break;
							case 3:
								currentSlot = 0;
								enterScene((byte) 28, 4, null);
								break;
							}
						} else if (isSecondFlagSet(64)) {
							enterScene((byte) 10, 2, null);
						}
					}
					break;
					case 25: {
						if (isSecondFlagSet(64)) {
							enterScene((byte) 24, 2, null);
						} else if (isSecondFlagSet(512)) {
							if (--itemCursor < 0) {
								itemCursor = entries2.size() - 1;
							}
						} else if (isSecondFlagSet(1024)) {
							if (++itemCursor > entries2.size() - 1) {
								itemCursor = 0;
							}
						}
					}
					break;
					case 26: {
						if (isSecondFlagSet(64)) {
							enterScene((byte) 24, 2, null);
						} else if (isSecondFlagSet(160)) {
							// Only entries whose soundOn is true open the detail view. The text is
							// wrapped to 166 pixels with '^' passed as the separator, and reading
							// starts at the top.
							if (entries[selectedRow].soundOn) {
								lines = wrapText(entries[selectedRow].nickname, font, 166, '^');
								lineScroll = 0;
								enterScene((byte) 30, 4, null);
							}
						} else if (isSecondFlagSet(512)) {
							if (--listCursor < 0) {
								listCursor = entries2.size() - 1;
							}
							// Changing the slot reloads entries filtered by that slot's slotId.
							entries = filterQuests(((SaveSlot) entries2.elementAt(listCursor)).slotId);
						} else if (isSecondFlagSet(1024)) {
							if (++listCursor > entries2.size() - 1) {
								listCursor = 0;
							}
							entries = filterQuests(((SaveSlot) entries2.elementAt(listCursor)).slotId);
						} else if (isSecondFlagSet(256)) {
							// selectedRow is kept inside the visible window [scrollTop, scrollTop
							// + visibleRows - 1]. Wrapping up to the last row puts the window at
							// the end: with 8 entries and 5 visible rows, scrollTop becomes 3 and
							// rows 3 to 7 are shown.
							if (entries != null) {
								if (selectedRow > 0) {
									--selectedRow;
									if (selectedRow < scrollTop) {
										--scrollTop;
									}
								} else {
									selectedRow = entries.length - 1;
									if (entries.length > visibleRows) {
										scrollTop = entries.length - visibleRows;
									}
								}
							}
						} else if (isSecondFlagSet(2048)) {
							if (entries != null) {
								if (selectedRow < entries.length - 1) {
									++selectedRow;
									if (selectedRow > scrollTop + visibleRows - 1) {
										++scrollTop;
									}
								} else {
									selectedRow = 0;
									scrollTop = 0;
								}
							}
						}
					}
					break;
					case 27:
						if (isSecondFlagSet(64)) {
							enterScene((byte) 24, 2, null);
						} else {
							// With an empty list, break leaves the mode switch and no key is
							// handled on this pass.
							if (activeList.isEmpty()) {
								break;
							}
							// When handleNavigation returns true, onListScrolled runs and the
							// confirm key is not checked on this pass.
							if (!activeList.handleNavigation()) {
								if (isSecondFlagSet(160)) {
									Item item = activeList.getCurrent();
									if (item.isOwned) {
										itemCursor = 0;
										enterScene((byte) 32, 4, null);
									} else {
										switch (item.kind) {
										case 2:
											showScrollText("\u65e0\u6cd5\u4f7f\u7528");
											break;
										case 1:
											if (checkAllTwos()) {
												if (item.itemName.equals("\u5fae\u578b\u8f7f\u8f66")) {
													animIndex = 0;
												} else if (item.itemName.equals("\u9876\u7ea7\u8dd1\u8f66")) {
													animIndex = 2;
												} else if (item.itemName.equals("\u8d8a\u91ce\u8f66")) {
													animIndex = 3;
												} else if (item.itemName.equals("\u5b9d\u9a6c\u8f7f\u8f66")) {
													animIndex = 1;
												}

												loadAnimation(animIndex);
												if (!keepOpen) {
													tryUpgrade();
												}
											} else {
												showScrollText("\u6b64\u5904\u65e0\u6cd5\u4f7f\u7528");
											}
											break;
										case 0:
											// Only attrIndex 1 to 4 has an effect. It adds amount
											// to attrValues[attrIndex + 4], which means slots 5 to
											// 8, and takes its label from attrNames[attrIndex].
											// For any other index the item is left in the
											// inventory.
											switch (item.attrIndex) {
											case 1:
											case 2:
											case 3:
											case 4:
												attrValues[item.attrIndex + 4] += item.amount;
												showScrollText(attrNames[item.attrIndex] + "\u503c"
														+ (item.amount > 0 ? "\u589e\u52a0" : "\u51cf\u5c11") + Math.abs(item.amount));
												inventory.remove(item);
												// After any inventory removal, randomRange is called
												// again with a fresh filter on ids 0, 1 and 2, the
												// same way the other inventory changes do it.
												randomRange(inventory.filterByIds(new int[] { 0, 1, 2 }), 4, 25);
											}
										}
									}
								}
							} else {
								onListScrolled();
							}
						}
						break;
					case 28:
						if (isSecondFlagSet(64)) {
							enterScene((byte) 24, 2, null);
						} else if (isSecondFlagSet(256)) {
							if (--currentSlot < 0) {
								currentSlot = optionCount - 1;
							}
						} else if (isSecondFlagSet(2048)) {
							if (++currentSlot > optionCount - 1) {
								currentSlot = 0;
							}
						} else if (isSecondFlagSet(160)) {
							switch (currentSlot) {
							case 0:
								// Loading requires a save record. prevMode is forced to 10 before
								// the transition so input is dispatched as mode 10 straight away.
								if (!hasSaveRecord()) {
									showScrollText("\u6ca1\u6709\u5b58\u6863");
								} else {
									loadPending = true;
									clearImageCache();
									prevMode = 10;
									enterScene((byte) 10, 7, null);
								}
								break;
							case 1:
								if (!musicOn) {
									starCount = 0;
								}
								enterScene((byte) 29, 4, null);
								break;
							case 2:
								enterScene((byte) 6, 4, null);
								break;
							case 3:
								enterScene((byte) 48, 4, null);
								break;
							}
						}
						break;
					case 29:
						if (isSecondFlagSet(64)) {
							enterScene((byte) 28, 2, null);
						} else if (isSecondFlagSet(512)) {
							// starCount stays in 0 to 5. Reaching 0 turns music off and stops the
							// sound without touching the volume.
							if (--starCount <= 0) {
								starCount = 0;
								musicOn = false;
								stopSound(currentSound, false);
							} else {
								if (musicPlayers == null) {
									playSound(currentSound, currentLoopCount);
								}

								if (musicPlayers[currentSound] != null) {
									VolumeControl volumeControl = (VolumeControl) ((Controllable) musicPlayers[currentSound])
											.getControl("VolumeControl");
									// Volume is starCount * 20, which covers VolumeControl's 0 to
									// 100 scale. For example, 3 stars gives level 60.
									volumeControl.setLevel(starCount * 20);
								}
							}
						} else if (isSecondFlagSet(1024)) {
							if (++starCount >= 5) {
								starCount = 5;
							}

							if (starCount > 0) {
								musicOn = true;
								if (musicPlayers == null) {
									playSound(currentSound, currentLoopCount);
								}

								if (musicPlayers[currentSound] != null) {
									VolumeControl volumeControl = (VolumeControl) ((Controllable) musicPlayers[currentSound])
											.getControl("VolumeControl");
									volumeControl.setLevel(starCount * 20);
								}

								playSound(currentSound, currentLoopCount);
							}
						}
						break;
					case 30:
						if (isSecondFlagSet(64)) {
							enterScene((byte) 26, 2, null);
						} else if (isSecondFlagSet(256) || isFlagSet(256)) {
							// Text scrolls only when it fills at least a page. lineScroll stays in
							// 0 to lines.length - linesPerPage, so 10 lines with 7 per page allow
							// values 0 to 3.
							if (lines.length >= linesPerPage && lineScroll > 0) {
								--lineScroll;
							}
						} else if ((isSecondFlagSet(2048) || isFlagSet(2048)) && lines.length >= linesPerPage
								&& lineScroll + linesPerPage < lines.length) {
							++lineScroll;
						}
						break;
					case 31:
						if (isSecondFlagSet(64)) {
							closeShopMenu();
						} else {
							if (activeList.isEmpty()) {
								break;
							}
							if (!activeList.handleNavigation()) {

								if (isSecondFlagSet(160)) {
									Item item = activeList.getCurrent();
									// An item can be bought only if it is not already owned and
									// gold covers its price. Gold is deducted before purchaseGoods
									// is called.
									if (inventory.findById(item.itemId) == null) {
										if (gold >= item.price) {
											addGold(-item.price);
											purchaseGoods(item.itemId, true);
										} else {
											showScrollText("\u91d1\u94b1\u4e0d\u8db3");
										}
									} else {
										showScrollText("\u5df2\u7ecf\u62e5\u6709\u8be5\u7269\u54c1");
									}
								}
							} else {
								onListScrolled();
							}
						}
						break;
					case 32:
						if (isSecondFlagSet(64)) {
							resetWindow();
						} else if (isSecondFlagSet(512)) {
							if (--itemCursor < 0) {
								itemCursor = entries2.size() - 1;
							}
						} else if (isSecondFlagSet(1024)) {
							if (++itemCursor > entries2.size() - 1) {
								itemCursor = 0;
							}
						} else if (isSecondFlagSet(160)) {
							SaveSlot slot = (SaveSlot) entries2.elementAt(itemCursor);
							byte amount = activeList.getCurrent().amount;
							// Confirming adds the current item's amount to attrValues[9 + slotId]
							// and uses up the item. The window is reset before the caption is
							// shown.
							attrValues[9 + slot.slotId] += amount;
							inventory.remove(activeList.getCurrent());
							randomRange(inventory.filterByIds(new int[] { 0, 1, 2 }), 4, 25);
							resetWindow();
							showScrollText(slot.slotLabel + "\u597d\u611f\u5ea6\u589e\u52a0" + amount);
						}
						break;
					case 33:
						if (isSecondFlagSet(64)) {
							closeStoreMenu();
						} else {
							if (activeList.isEmpty()) {
								break;
							}
							if (!activeList.handleNavigation()) {
								if (isSecondFlagSet(160)) {
									Item item = activeList.getCurrent();
									if (inventory.findById(item.itemId) == null) {
										if (gold >= item.price) {
											addGold(-item.price);
											purchaseGoods(item.itemId, true);
										} else {
											showScrollText("\u91d1\u94b1\u4e0d\u8db3");
										}
									} else {
										showScrollText("\u5df2\u7ecf\u62e5\u6709\u8be5\u7269\u54c1");
									}
								}
							} else {
								onListScrolled();
							}
						}
						break;
					case 34:
						if (isSecondFlagSet(64)) {
							taskScreenOpen = false;
							// Leaving mode 34 drops these cached images before the task status is
							// updated and mode 10 starts.
							images[0x4f] = null;
							images[0x5c] = null;
							images[0x4c] = null;
							images[0x29] = null;
							updateTaskStatus();
							enterScene((byte) 10, 2, null);
						} else if (!activeList.isEmpty()) {
							if (!activeList.handleNavigation()) {
								if (isSecondFlagSet(160)) {
									taskStep = 1;
									enterScene((byte) 36, 4, null);
								}
							} else {
								onListScrolled();
							}
						}
						break;
					case 36:
						handleInput();
						break;
					case 40: {
						if (isSecondFlagSet(512)) {
							if (menuIndex > 0) {
								--menuIndex;
							} else {
								menuIndex = menuCount - 1;
							}
						} else if (isSecondFlagSet(1024)) {
							if (menuIndex < menuCount - 1) {
								++menuIndex;
							} else {
								menuIndex = 0;
							}
						} else if (isSecondFlagSet(160)) {
							switch (menuIndex) {
							// Option 1 loads when a save record exists and otherwise falls back to
							// the name form. Option 0 always opens the name form.
							case 1:
								nameInputOpen = true;
								if (hasSaveRecord()) {
									loadPending = true;
									enterScene((byte) 10, 7, null);
								} else {
									new NameInputForm(this, "");
								}
								break;
							case 0:
								nameInputOpen = true;
								new NameInputForm(this, "");
								break;
							case 2:
								// Setting inBackground ends the loop at its next check. The exit
								// code after the loop then runs.
								inBackground = true;
								Main.exitRequested = true;
								break;
							case 3:
								musicOn = !musicOn;
								if (musicOn) {
									// A currentSound of -1 means no track is selected, so it is
									// set to 0 before it is used as an index into musicPlayers.
									if (currentSound == -1) {
										currentSound = 0;
									}

									stopSound(currentSound, false);
									playSound(0, currentLoopCount);
									if (musicPlayers[currentSound] != null) {
										VolumeControl volume = (VolumeControl) ((Controllable) musicPlayers[currentSound])
												.getControl("VolumeControl");
										// Turning music on from this menu always resets the volume
										// to 3 stars, which is level 60.
										starCount = 3;
										volume.setLevel(starCount * 20);
									}
								} else {
									stopSound(currentSound, false);
								}
								break;
							case 4:
								enterScene((byte) 6, 4, null);
								break;
							case 5:
								enterScene((byte) 5, 4, null);
								break;
							case 6:
								enterScene((byte) 46, 4, null);
								break;
							}
						}
					}
					break;
					case 45: {
						if (isSecondFlagSet(160)) {
							inBackground = true;
							Main.exitRequested = true;
						} else if (isSecondFlagSet(64)) {
							enterScene((byte) 40, 7, null);
						}
					}
					break;
					case 46: {
						if (isSecondFlagSet(160)) {
							enterScene((byte) 47, 6, null);
						} else if (isSecondFlagSet(64)) {
							enterScene((byte) 40, 2, null);
						}
					}
					break;
					case 47:
						if (isSecondFlagSet(160)) {
							// Both keys end the loop. exitRequested only decides whether the
							// platform request is made after the loop.
							Main.exitRequested = true;
							inBackground = true;
						} else if (isSecondFlagSet(64)) {
							Main.exitRequested = false;
							inBackground = true;
						}
						break;
					case 48: {
						if (isSecondFlagSet(160)) {
							effectsDisabled = false;
							clearImageCache();
							resetState();
							stopSound(currentSound, false);
							playSound(0, -1);
							enterScene((byte) 3, 7, null);
						} else if (isSecondFlagSet(64)) {
							enterScene((byte) 28, 6, null);
						}
					}
					break;
					case 50:
						if (cursorDir == 0 && gridActive) {
							if (isSecondFlagSet(256)) {
								// The grid cursor is row * columns + column. On the 3 by 4 grid it
								// runs from 0 to 11, and 6 is row 1, column 2. Moves stop at the
								// edges instead of wrapping.
								if (cursor >= columns) {
									cursor -= columns;
								}
							} else if (isSecondFlagSet(512)) {
								if (cursor % columns > 0) {
									--cursor;
								}
							} else if (isSecondFlagSet(1024)) {
								if (cursor % columns < columns - 1) {
									++cursor;
								}
							} else if (isSecondFlagSet(2048)) {
								if (cursor / columns < gridRows - 1) {
									cursor += columns;
								}
							} else if (isSecondFlagSet(128) && cards[cursor].getState() <= 5) {
								gridActive = false;
								flippedIndexes[flippedCount] = cursor;
								cards[cursor].applyStateFlags(cards[cursor].getState() + 6, true);
							}
						}
						break;
					case 51:
						if (cursorDir == 0) {
							if (isFlagSet(512)) {
								if (focusActor.getState() != 12) {
									focusActor.applyStateFlags(12, true);
								}

								// posY moves 4 pixels per pass and is clamped to the range 10 to
								// 230.
								focusActor.posY -= 4;
								if (focusActor.posY < 10) {
									focusActor.posY = 10;
								}
							} else if (isFlagSet(1024)) {
								if (focusActor.getState() != 13) {
									focusActor.applyStateFlags(13, true);
								}

								focusActor.posY += 4;
								if (focusActor.posY > 230) {
									focusActor.posY = 230;
								}
							}
						}
						break;
					case 52:
						if (cursorDir == 0) {
							int flowerType;
							// Each of the nine flower slots has its own key mask. A slot scores
							// only while key > 0 and left is set. State 3 adds 2, any other odd
							// state takes 1 without going below 0, and other even states leave the
							// score unchanged.
							if (isSecondFlagSet(4096)) {
								if (flowers[0].key > 0 && flowers[0].left != null) {
									flowerType = (flowers[0].left).getState();
									if (flowerType == 3) {
										flowers[0].right = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowers[0].right = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									// Clearing key and left after a hit means the same flower
									// cannot score twice.
									flowers[0].key = -1;
									flowers[0].left = null;
								}
							} else if (isSecondFlagSet(256)) {
								if (flowers[1].key > 0 && flowers[1].left != null) {
									flowerType = (flowers[1].left).getState();
									if (flowerType == 3) {
										flowers[1].right = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowers[1].right = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowers[1].key = -1;
									flowers[1].left = null;
								}
							} else if (isSecondFlagSet(8192)) {
								if (flowers[2].key > 0 && flowers[2].left != null) {
									flowerType = (flowers[2].left).getState();
									if (flowerType == 3) {
										flowers[2].right = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowers[2].right = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowers[2].key = -1;
									flowers[2].left = null;
								}
							} else if (isSecondFlagSet(512)) {
								if (flowers[3].key > 0 && flowers[3].left != null) {
									flowerType = (flowers[3].left).getState();
									if (flowerType == 3) {
										flowers[3].right = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowers[3].right = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowers[3].key = -1;
									flowers[3].left = null;
								}
							} else if (isSecondFlagSet(128)) {
								if (flowers[4].key > 0 && flowers[4].left != null) {
									flowerType = (flowers[4].left).getState();
									if (flowerType == 3) {
										flowers[4].right = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowers[4].right = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowers[4].key = -1;
									flowers[4].left = null;
								}
							} else if (isSecondFlagSet(1024)) {
								if (flowers[5].key > 0 && flowers[5].left != null) {
									flowerType = (flowers[5].left).getState();
									if (flowerType == 3) {
										flowers[5].right = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowers[5].right = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowers[5].key = -1;
									flowers[5].left = null;
								}
							} else if (isSecondFlagSet(16384)) {
								if (flowers[6].key > 0 && flowers[6].left != null) {
									flowerType = (flowers[6].left).getState();
									if (flowerType == 3) {
										flowers[6].right = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowers[6].right = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowers[6].key = -1;
									flowers[6].left = null;
								}
							} else if (isSecondFlagSet(2048)) {
								if (flowers[7].key > 0 && flowers[7].left != null) {
									flowerType = (flowers[7].left).getState();
									if (flowerType == 3) {
										flowers[7].right = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowers[7].right = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowers[7].key = -1;
									flowers[7].left = null;
								}
							} else if (isSecondFlagSet(32768)) {
								if (flowers[8].key > 0 && flowers[8].left != null) {
									flowerType = (flowers[8].left).getState();
									if (flowerType == 3) {
										flowers[8].right = spawnSprite(8, 0, false);
										score += 2;
									} else if (flowerType % 2 == 1) {
										flowers[8].right = spawnSprite(9, 0, false);
										--score;
										if (score < 0) {
											score = 0;
										}
									}

									flowers[8].key = -1;
									flowers[8].left = null;
								}
							}
						}
						break;
					}
				}
				System.currentTimeMillis();
				// Scene transition: release the old scene's resources once, then switch when the fade is done
				if (inDialog) {
					// dirty2 makes this block run once per transition. Sending the outgoing mode's
					// resources to the release block, calling handleCommand and forcing the frame
					// counter each happen only once, not on every pass.
					if (!dirty2) {
						// Bit 2 of sceneFlags releases what the outgoing mode held. The choice is
						// keyed on mode, not on the incoming sceneType.
						if ((sceneFlags & 2) != 0) {
							switch (mode) {
							case 3:
								images[89] = null;
								images[90] = null;
								images[91] = null;
								break;
							case 5:
							case 6:
								clearText();
								break;
							case 10:
								resetState();
								break;
							case 14:
								clearText();
								break;
							case 18:
								images[0x09] = null;
								images[0x2a] = null;
								images[0x3c] = null;
								images[0x11] = null;
								images[0x4b] = null;
								break;
							case 24:
								clearImageCache();
								break;
							case 40:
								images[57] = null;
								images[28] = null;
								break;
							case 45:
							case 46:
							case 47:
							case 48:
								images[46] = null;
								creditLines = null;
								break;
							case 50:
								eventDone = true;
								images[25] = null;
								for (int I = 18; I <= 24; ++I) {
									images[I] = null;
								}

								cards = null;
								unloadAnimation(4);
								break;
							case 51:
								eventDone = true;
								images[0x1b] = null;
								for (int I = 0x13; I <= 0x18; ++I) {
									images[I] = null;
								}

								eventQueue.removeAllElements();
								effects.removeAllElements();
								focusActor = null;
								unloadAnimation(21);
								unloadAnimation(8);
								focusActor = null;
								break;
							case 52:
								eventDone = true;
								images[0x1a] = null;
								for (int I = 0x13; I <= 0x17; ++I) {
									images[I] = null;
								}

								flowers = null;
								unloadAnimation(20);
								unloadAnimation(8);
								unloadAnimation(9);
							}

							// The collector is run after the references are dropped, so the freed
							// memory is available before the next scene loads its assets.
							System.gc();
						}

						// Bit 4 of sceneFlags runs handleCommand for the incoming scene type.
						if ((sceneFlags & 4) != 0) {
							handleCommand(sceneType);
						}

						if (!this.animated) {
							this.frameCounter = 258;
						}

						dirty2 = true;
					}

					// The condition groups as (dirty2 && frameCounter >= 260) || !animated. A
					// non-animated transition therefore completes on the same pass, while an
					// animated one waits for frameCounter to reach 260.
					if ((dirty2) && this.frameCounter >= 260 || !this.animated) {
						inDialog = false;
						clearInputFlags();
						// Handing prevMode the new scene type here is what switches input over to
						// the new scene.
						prevMode = sceneType;
						fadeTick = -1;
						fadeLevel = 0;
						fadingOut = true;
						drawBusy = false;
						sceneText = null;
						images[94] = null;
						menuActor = null;
						// Bit 0x10 of sceneFlags restarts the current track with the stored loop
						// count once the switch is done.
						if ((sceneFlags & 0x10) != 0) {
							playSound(currentSound, currentLoopCount);
						}
					}
				} else {
					// Frames are painted and flushed only while no transition is running, and the
					// 50 ms sleep happens only on this path.
					repaint();
					serviceRepaints();
					delay(50);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Sound is stopped and Main.canvas is cleared before the optional platform request and
		// notifyDestroyed. A failure of the platform request is ignored so destruction still
		// happens.
		stopSound(currentSound, true);
		Main.canvas = null;
		if (Main.exitRequested) {
			try {
				Main.midlet.platformRequest("http://portal.example/go/more");
			} catch (Exception e) {
				;
			}
		}

		main.notifyDestroyed();
	}
}
