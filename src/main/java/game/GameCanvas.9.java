package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

	boolean autoScroll;

	boolean running;

	static String message;

	private static int starCount;

	public static short[] values;
	
	public static boolean dialogOpen2;

	static boolean enabled;

	private static boolean pausedFlag;

	boolean initialized;

	boolean started;

	int state = 0;

	static int cameraX;

	private static int tileShiftX;

	private static int tileShiftY;

	private static short[][][] mapLayers;

	private static Image[] tileImages;

	private static int tileCellW;
	private static int tileCellH;
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	private static int rowStride;
	private static int colStride;
	private static int altSrcX;
	private static int altSrcY;
	private static int altSpanX;
	private static int altSpanY;
	private static Random random;
	public static byte[] data;
	private static byte[] mapData2;
	static AnimationData[] animations;
	private static int[] effectIds;
	private static Object[] cachedImages;
	public static Actor[] sprites;
	public static Actor[] activePool;
	public static int effectCount;
	private static int activeCount;
	private static int freeStart;
	private static byte[] resourceBuffer;
	private static Player[] musicPlayers;
	public static boolean soundOn;
	public static boolean busyFlag;

	private static int prevKeys;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int doubleTapKey;
	private static int lastPressKey;
	private static int pressTimer;
	private static int inputState;
	private static int[] keyStates;

	private static void drawTileLayers(
	    Graphics g,
	    int startCol,
	    int startRow,
	    int endCol,
	    int endRow,
	    boolean mirror,
	    int offX,
	    int offY)
	{
	    g.setColor(0x000000);

	    if (mirror)
	    {
	        for (int row = startRow; row <= endRow; row++)
	        {
	            for (int col = startCol; col <= endCol; col++)
	            {
	                int d  = mapLayers[0][row][col];

	                // The low 12 bits hold the tile number plus one, where 0 means empty. The top
	                // 4 bits are the drawRegion transform.
	                int t  = (d & 0xFFF) - 1;
	                int m  = (d & 0xF000) >> 12;
	                // In mirror mode positions wrap by colStride and rowStride, and the offsets
	                // are ignored.
	                int x1 = (col % colStride) << tileShiftX;
	                int y1 = (row % rowStride) << tileShiftY;
	                // mapData2[layer] is the number of tiles per row in that layer's tileset. For
	                // example, with 8 per row, t=19 gives column 3, row 2.
	                int sx = (t % mapData2[0]) << tileShiftX;
	                int sy = (t / mapData2[0]) << tileShiftY;

	                if (t >= 0)
	                {
	                    drawTransformed(g, tileImages[0],
	                            sx, sy,
	                            tileCellW, tileCellH,
	                            m, x1, y1,
	                            0);
	                }

	                // Layer 1 is drawn after layer 0, so it covers it.
	                d = mapLayers[1][row][col];

	                t  = (d & 0xFFF) - 1;
	                m  = (d & 0xF000) >> 12;
	                x1 = (col % colStride) << tileShiftX;
	                y1 = (row % rowStride) << tileShiftY;
	                sx = (t % mapData2[1]) << tileShiftX;
	                sy = (t / mapData2[1]) << tileShiftY;

	                if (t >= 0)
	                {
	                    drawTransformed(g, tileImages[1],
	                            sx, sy,
	                            tileCellW, tileCellH,
	                            m, x1, y1,
	                            0);
	                }
	            }
	        }
	    }
	    else
	    {
	        for (int row = startRow; row <= endRow; row++)
	        {
	            for (int col = startCol; col <= endCol; col++)
	            {
	                int d  = mapLayers[0][row][col];

	                int t  = (d & 0xFFF) - 1;
	                int m  = (d & 0xF000) >> 12;
	                int x1 = col * tileCellW - offX;
	                int y1 = row * tileCellH - offY;
	                int sx = (t % mapData2[0]) << tileShiftX;
	                int sy = (t / mapData2[0]) << tileShiftY;

	                if (t >= 0)
	                {
	                    drawTransformed(g, tileImages[0],
	                            sx, sy,
	                            tileCellW, tileCellH,
	                            m, x1, y1,
	                            0);
	                }

	                d = mapLayers[1][row][col];

	                t  = (d & 0xFFF) - 1;
	                m  = (d & 0xF000) >> 12;
	                // Layer 0 uses multiplication and layer 1 uses shifts. They land on the same
	                // spot only while tileCellW == 1 << tileShiftX, and the same holds for the
	                // height.
	                x1 = (col << tileShiftX) - offX;
	                y1 = (row << tileShiftY) - offY;
	                sx = (t % mapData2[1]) << tileShiftX;
	                sy = (t / mapData2[1]) << tileShiftY;

	                if (t >= 0)
	                {
	                    drawTransformed(g, tileImages[1],
	                            sx, sy,
	                            tileCellW, tileCellH,
	                            m, x1, y1,
	                            0);
	                }
	            }
	        }
	    }
	}

	// Converts a pixel position to an isometric cell, packed as (column << 16) + row.
	private static int cellIndexAt(int x, int y)
	{
		int newX = x + mapPixelWidth;
		int newY = y + (mapPixelHeight + (altSpanY >> 1));

		int col = newY + (newX >> 1);
		int row = newY - (newX >> 1);

		int colIndex = col / (altSpanX >> 1);
		int rowIndex = row / (altSpanX >> 1);

		return (colIndex << 16) + rowIndex;
	}

	public static int getTileIndex(int kx, int ky, int layer, boolean clamp,
			boolean isometric)
	{
		int cell = (kx / tileCellW << 16) | (ky / tileCellH);

		if (clamp)
		{
			int col = kx / altSpanX * altSpanX + altSpanX / 2;
			int row = ky / altSpanY * altSpanY + altSpanY / 2;
			int a = (kx - col) * altSpanY / 2;
			int b = (ky - row) * altSpanX / 2;

			// This tests whether the point lies inside the diamond centred in its altSpanX by
			// altSpanY block. Inside gives an even row, otherwise the half-offset odd row. With
			// spans 64x32, point (32,16) is the centre and maps to column 0, row 0.
			if (Math.abs(a) + Math.abs(b) <= altSpanX * altSpanY / 4)
			{
				col = kx / altSpanX;
				row = ky / altSpanY << 1;
			}
			else
			{
				col = (kx - altSpanX / 2) / altSpanX;
				row = ((ky - altSpanY / 2) / altSpanY << 1) + 1;
			}

			cell = (col << 16) | row;
		}

		int x = cell >> 16;
		int y = cell & 0xFFFF;

		if (x >= 0 && y >= 0 && x < altSrcY && y < altSrcX)
		{
			// Stored values are id+1, so a 0 entry returns -1, the same as a position outside the
			// map.
			return mapLayers[3][y][x] - 1;
		}

		return -1;
	}

	private static void drawDigits(Graphics g, Image img, String s, int x0,
			int y0, int digitW, int gap)
	{
		for (int i = 0; i < s.length(); i++)
		{
			String secondStr = s.substring(i, i + 1);
			// A one-character String's hashCode equals its char value, so this compares
			// characters. The remaps put '/', ':', '-' and '%' at strip positions 10 to 13, after
			// the digits 0 to 9.
			int digit = secondStr.hashCode();
			int x = x0 + i * (digitW + gap);

			if (digit == "/".hashCode())
			{
				digit = ":".hashCode();
			}
			else if (digit == ":".hashCode())
			{
				digit = ";".hashCode();
			}
			else if (digit == "-".hashCode())
			{
				digit = "<".hashCode();
			}
			else if (digit == "%".hashCode())
			{
				digit = "=".hashCode();
			}

			digit -= "0".hashCode();

			g.setClip(x, y0, digitW, img.getHeight());
			// Shifting the strip left by digit * digitW under a one-glyph clip shows only that
			// glyph. For example, '7' with digitW 6 draws the strip at x - 42.
			g.drawImage(img, x - digit * digitW, y0, Graphics.TOP | Graphics.LEFT);
		}
		// The clip is restored to the full 240x320 screen, not to the clip the caller had set.
		g.setClip(0, 0, 240, 320);
	}

	private void drawDigitsRight(Graphics g, Image img, String s, int x0,
			int y0, int digitW, int gap)
	{
		drawDigits(g, img, s, x0 - s.length() * 7, y0, 6, 1);
	}

	public static int randomRange(int dummy, int min, int max)
	{
		int v;

		if (min <= 0 & max <= 0)
		{
			return 0;
		}

		// >>> 1 clears the sign bit, so the result is in [min, max). max must exceed min, or %
		// throws ArithmeticException.
		v = (random.nextInt() >>> 1) % (max - min) + min;
		return v;
	}

	public static String readStringResource(int idx)
	{
		String Data = "";
		DataInputStream dis = new DataInputStream(String.class.getResourceAsStream("/s.bin"));

		try
		{
			dis.readUnsignedShort();
			// Each call reopens the file and skips idx strings. On failure it returns "".
			for (int i = 0; i < idx; i++)
			{
				dis.readUTF();
			}
			Data = dis.readUTF();
		}
		catch (Exception ex)
		{
			System.out.println("s");
		}
		finally
		{
			try
			{
				dis.close();
				resourceBuffer = null;
				System.gc();
			}
			catch (IOException ioe)
			{
			}
		}
		return Data;
	}

	private static void loadScene(int id)
	{
		DataInputStream dis = null;

		try
		{
			dis = openResourceEntry("/c.bin", id);
			data = new byte[getEntryLength(id)];
			dis.readFully(data, 0, data.length);
		}
		catch (Exception ex)
		{
			System.out.println("scene");
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					dis.close();
					resourceBuffer = null;
					System.gc();
				}
				catch (IOException ioe)
				{
				}
			}
		}
	}

	private static int effectCount2;

	private static AnimationData loadAnimation2(int id)
	{
		DataInputStream dis = null;

		// On the first call the count is read and the tables are allocated. Each entry is then
		// loaded once and cached.
		if (animations == null)
		{

			try
			{
				dis = openResource("/a.bin");
				effectCount2 = dis.readShort();
				animations = new AnimationData[effectCount2];
				effectIds = new int[effectCount2];
			}
			catch (Exception ex)
			{

			}
			finally
			{
				if (dis != null)
				{
					try
					{
						dis.close();
						dis = null;
						resourceBuffer = null;
						System.gc();
					}
					catch (IOException ioe)
					{
					}
				}
			}
		}

		try
		{
			if (animations[id] == null)
			{
				dis = openResourceEntry("/a.bin", id);
				// The entry's leading unsigned short is skipped before AnimationData parses it.
				dis.readUnsignedShort();
				AnimationData data1 = new AnimationData();
				data1.load(dis);
				animations[id] = data1;
				effectIds[id] = data1.frameTotal;
			}
		}
		catch (Exception ex)
		{
			System.out.println("anim");
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					dis.close();
					resourceBuffer = null;
					System.gc();
				}
				catch (IOException ioe)
				{
				}
			}
		}

		return animations[id];
	}

	static Image[] animImages;

	private static void loadAnimationImages(int effectId, boolean autoLoad)
	{
		int i2;

		if (animImages == null)
		{
			animImages = new Image[AssetTables.characterImages.length];
		}

		AnimationData data = animations[effectId];

		// Animations with an odd frameTotal get no images. addVisibleSprite skips the same ones,
		// so they are never drawn.
		if ((data.frameTotal & 1) != 0)
		{
			return;
		}

		for (int i = 0; i < data.frameSequence.length; i++)
		{
			i2 = data.frameSequence[i];

			if (animImages[i2] == null)
			{
				try
				{
					animImages[i2] = Image.createImage(new StringBuffer("/")
							.append(AssetTables.characterImages[i2]).toString());
				}
				catch (Exception e)
				{
					System.out.println("   error animation image");
				}
			}
		}

		// Live sprites of this type are rebound to the shared images in animImages.
		for (int i = 0; i < activeCount; i++)
		{
			if (sprites[i] != null && sprites[i].spriteData != null)
			{
				if (sprites[i].type == effectId)
				{
					sprites[i].frames = new Image[data.frameSequence.length];
					for (int j = 0; j < data.frameSequence.length; j++)
					{
						sprites[i].frames[j] = animImages[data.frameSequence[j]];
					}
				}
			}
		}
	}

	private static void unloadAnimationImages(int animId)
	{
		if (animations == null)
		{
			return;
		}

		AnimationData data = animations[animId];

		for (int i = 0; i < data.frameSequence.length; i++)
		{
			int j = data.frameSequence[i];

			animImages[j] = null;
			for (int k = 0; k < activeCount; k++)
			{
				if (sprites[k].type == animId)
				{
					Sprite sprite = sprites[k];
					sprite.frames = null;
				}
			}
		}

		System.gc();
	}

	private static Image loadImage(int id)
	{
		if (cachedImages[id] == null)
		{
			try
			{
				cachedImages[id] = Image.createImage(ImagePaths.imagePaths[id]);
			}
			catch (IOException ioe)
			{
				String txt = new StringBuffer("!!! ").append(ImagePaths.imagePaths[id]).toString();
				System.out.println(txt);
			}
		}

		// A failed load leaves the slot null, so the next call retries.
		return (Image) cachedImages[id];
	}

	private static void unloadAnimation(int id)
	{
		unloadAnimationImages(id);
		animations[id] = null;
	}

	public static Actor spawnSprite(int effectId, int bank, boolean visible)
	{
		// The data must load first, because loadAnimationImages reads animations[effectId].
		loadAnimation2(effectId);
		loadAnimationImages(effectId, false);
		Actor actor = new Actor();
		actor.spawn(freeStart, effectId, bank);

		return actor;
	}

	public static Actor findSpriteById(int searchId)
	{
		// This scans the whole array, not just activeCount, and returns the first match or null.
		for (int i = 0; i < sprites.length; i++)
		{
			if (searchId == sprites[i].actorId)
			{
				return sprites[i];
			}
		}

		return null;
	}

	private static void addVisibleSprite(int idx)
	{
		Actor spr = sprites[idx];

		if (spr.slot < 0 || spr.hasFlag(80))
		{
			return;
		}

		if (spr.spriteData == null || (spr.spriteData.frameTotal & 1) != 0)
		{
			return;
		}

		activePool[effectCount] = spr;
		effectCount++;
	}

	public static void collectVisibleSprites()
	{
		// activePool is rebuilt from scratch. It holds only sprites with slot >= 0, no flag 80,
		// and even-frameTotal data.
		effectCount = 0;

		for (int i = 0; i < activeCount; i++)
		{
			addVisibleSprite(i);
		}
	}

	private static DataInputStream openResource(String name)
	{
		return new DataInputStream(name.getClass().getResourceAsStream(name));
	}

	// The header holds one 6-byte record per entry: a 4-byte end offset and a
	// 2-byte index of another entry whose data is read instead, or -1.
	private static DataInputStream openResourceEntry(String resourceName,
	    int entryIndex) throws IOException
	{
	    DataInputStream dis = new DataInputStream(
	            resourceName.getClass().getResourceAsStream(resourceName));

	    int entryCount = dis.readUnsignedShort();
	    // This also sets soundCount, which playSound uses to size its player array.
	    soundCount = entryCount;

	    int headerSize = entryCount * 6;
	    // resourceBuffer keeps the header so getEntryLength can read it later. getEntryLength must
	    // run before a caller's finally block sets it to null.
	    resourceBuffer = new byte[headerSize];

	    dis.readFully(resourceBuffer, 0, resourceBuffer.length);

	    int offset;
	    int currentIndex = entryIndex;
	    // The 2-byte field is read as a signed short, so 0xFFFF becomes -1 and means the entry
	    // uses its own data.
	    short entryFlag = (short) readUnsigned(
	            resourceBuffer, entryIndex * 6 + 4, 2);

	    if (entryFlag == -1)
	    {
	        // An entry starts where the previous one ends, and entry 0 starts at 0. An end offset
	        // of 0xFFFFFFFF reads as -1, so the loop walks back to the nearest earlier record with
	        // a real offset.
	        offset = (entryIndex > 0)
	                ? readUnsigned(resourceBuffer, entryIndex * 6 - 6, 4)
	                : 0;

	        currentIndex = entryIndex - 1;
	        while (offset == -1)
	        {
	            offset = readUnsigned(resourceBuffer, currentIndex * 6, 4);
	            currentIndex--;
	        }
	    }
	    else
	    {
	        offset = (entryFlag > 0)
	                ? readUnsigned(resourceBuffer, entryFlag * 6 - 6, 4)
	                : 0;

	        currentIndex = entryFlag - 1;
	        while (offset == -1)
	        {
	            offset = readUnsigned(resourceBuffer, currentIndex * 6, 4);
	            currentIndex--;
	        }
	    }

	    dis.skip(offset);
	    return dis;
	}

	private static int getEntryLength(int entryIndex)
	{
	    int start = 0;

	    if (entryIndex > 0)
	    {
	        start = readUnsigned(
	                resourceBuffer,
	                entryIndex * 6 - 6,
	                4);
	    }

	    int end = readUnsigned(
	            resourceBuffer,
	            entryIndex * 6,
	            4);

	    // The length always comes from entryIndex's own record, even when its data is taken from
	    // another entry. For example, end offsets 120 and 300 give entry 1 a length of 180.
	    return end - start;
	}

	public static final int readUnsigned(byte[] data, int offset, int bytes)
	{
		int result = 0;

		for (int i = 0; i < bytes; i++)
		{
			// Big-endian. With 4 bytes the top bit becomes the sign, so 0xFFFFFFFF returns -1.
			result = result << 8 | data[offset + i] & 0xFF;
		}

		return result;
	}

	static short readShort2(byte[] data, int offset)
	{
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xFF));
	}

	static byte readByte(byte[] data, int offset)
	{
		return data[offset];
	}

	private static int currentSound;

	private static int currentLoopCount;

	private static int soundCount;

	private static long lastSoundTime;

	private static void playSound(final int index, final int loops)
	{
		if (index < 0)
		{
			return;
		}
		// These are recorded before the sound-on check, so they hold the last request even while
		// sound is off or paused.
		currentLoopCount = loops;
		currentSound = index;
		if ((soundOn) && (!pausedFlag))
		{
			if (musicPlayers == null)
			{
				try
				{
					// Entry 0 is opened only to learn soundCount for sizing the array.
					DataInputStream sTable = openResourceEntry("/sd.bin", 0);
					sTable.close();
					musicPlayers = new Player[soundCount];
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (musicPlayers[index] == null)
			{
				DataInputStream dataInputStream = null;
				try
				{
					dataInputStream = openResourceEntry("/sd.bin", index);
					int songLen = getEntryLength(index);
					byte[] midiData = new byte[songLen];
					dataInputStream.readFully(midiData);

					final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(midiData);
					musicPlayers[index] = Manager.createPlayer(
							byteArrayInputStream, "audio/midi");
					musicPlayers[index].realize();
					byteArrayInputStream.close();;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (dataInputStream != null)
					{
						try
						{
							dataInputStream.close();
							resourceBuffer = null;
							System.gc();
						}
						catch (IOException ioe)
						{
						}
					}
				}
				lastSoundTime = System.currentTimeMillis();
			}
			if (musicPlayers[index] == null)
			{
				stopSound(currentSound, false);
			}

			// A player that is already running is not restarted.
			if (musicPlayers[index].getState() == Player.STARTED)
			{
				return;
			}

			try
			{
				// This keeps at least 100 ms between player operations.
				if (System.currentTimeMillis() - lastSoundTime < 100L)
				{
					Thread.sleep(100L);
				}
				currentLoopCount = loops;
				currentSound = index;
				VolumeControl volume = (VolumeControl) ((Controllable) musicPlayers[index])
						.getControl("VolumeControl");
				// Each step adds 20, so a value of 5 gives 100, the VolumeControl maximum.
				volume.setLevel(starCount * 20);
				musicPlayers[index].setLoopCount(loops);
				musicPlayers[index].start();
			}
			catch (Exception e)
			{
				System.out.println("pSd");
			}
		}
	}

	private static void stopSound(int index, boolean freePlayer)
	{
		if (index < 0 || musicPlayers == null || musicPlayers[index] == null)
		{
			return;
		}
		try
		{
			musicPlayers[index].stop();
			if (freePlayer)
			{
				musicPlayers[index].close();
				currentSound = -1;
				currentLoopCount = -1;
				System.gc();
			}
			lastSoundTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			System.out.println("sSd");
		}
	}

	public static void clearInputFlags()
	{
		// Keys held when flags are cleared are moved into releasedKeys.
		releasedKeys |= pressedKeys;
		lastPressKey = 0;
		doubleTapKey = 0;
		pressedKeys = 0;
		prevKeys = 0;
		pressTimer = 0;
		inputState = 0;

		for (int i = 0; i < 32; i++)
		{
			keyStates[i] = 0;
		}
	}

	public static boolean isFlagSet(int mask)
	{
		if ((prevKeys & mask) != 0)
		{
			return true;
		}

		return false;
	}

	public static boolean isSecondFlagSet(int mask)
	{
		if ((pressedKeys & mask) != 0)
		{
			return true;
		}

		return false;
	}

	public static boolean hasAnyMenuFlag(int dummy)
	{
		if ((releasedKeys & 0xf0f) != 0)
		{
			return true;
		}

		return false;
	}

	public final void keyPressed(int keyCode)
	{
		int p1 = keyToFlag(keyCode);

		inputState |= p1;
	}

	public final void keyReleased(int keyCode)
	{
		int p1 = keyToFlag(keyCode);

		inputState &= ~p1;
	}

	private int keyToFlag(int keyCode)
	{
		switch (keyCode)
		{
		case 42:
			return 1 << 19;
		case 48:
			return 1 << 16;
		case 49:
			return 1 << 12;
		case 50:
			// Shift binds looser than subtraction, so 1 << 11 - 3 is 1 << 8 (256). The UP game
			// action below yields the same bit, so '2' and UP are one input.
			return 1 << 11 - 3;
		case 51:
			return 1 << 16 - 3;
		case 52:
			return 1 << 12 - 3;
		case 53:
			return 1 << 10 - 3;
		case 54:
			return 1 << 13 - 3;
		case 55:
			return 1 << 17 - 3;
		case 56:
			return 1 << 14 - 3;
		case 57:
			return 1 << 18 - 3;
		case 35:
			return 1 << 20;
		}
		try
		{
			switch (((Canvas) this).getGameAction(keyCode))
			{
			case 1:
				return 1 << 11 - 3;
			case 6:
				return 1 << 14 - 3;
			case 2:
				return 1 << 12 - 3;
			case 5:
				return 1 << 13 - 3;
			}
		}
		catch (Exception e)
		{
		}

		// Negative codes are folded to positive before the last table. For example, -5 and 20 both
		// give 1 << 7.
		keyCode = java.lang.Math.abs(keyCode);

		switch (keyCode)
		{
		case 5:
		case 20:
			return 1 << 9 - 2;
		case 6:
		case 22:
			return 1 << 9 - 4;
		case 7:
		case 21:
			return 1 << 9 - 3;
		}

		return 0;
	}

	// Draws an image region honouring the anchor; transforms with bit 4 set swap width and height.
	public static void drawTransformed(Graphics g, Image img, int sx, int sy,
			int sw, int sh, int transform, int x, int y, int anchor)
	{
		int offsetX = 0;
		int offsetY = 0;

		int width = sw;
		int height = sh;

		if ((transform & 4) != 0)
		{
			width = sh;
			height = sw;
		}

		if ((anchor & Graphics.BASELINE) != 0)
		{
			throw new IllegalArgumentException();
		}

		if ((anchor & Graphics.HCENTER) != 0)
		{
			offsetX = width >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			offsetX = width;
		}

		if ((anchor & Graphics.VCENTER) != 0)
		{
			offsetY = height >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			offsetY = height;
		}

		int ma = offsetX << 16 | offsetY;

		// The final anchor 20 is TOP|LEFT, because the offsets are already subtracted. (short)
		// sign-extends, so offsets must stay below 32768.
		g.drawRegion(img, sx, sy, sw, sh, transform, x - (int) (ma >> 16 & 0xFFFF), y - (int) (short) ma, 20);
	}

	private static void drawFrame(Graphics g, int frame, Image img, int x, int y,
			int tx, int anchor, int frameW, int frameH)
	{
		// -1 means no frame and draws nothing.
		if (frame == -1)
		{
			return;
		}

		int cols = img.getWidth() / frameW;
		// Frames are numbered row-major in the sheet. For example, a 96-wide sheet with 32-wide
		// frames has 3 columns, so frame 4 is at (32, frameH).
		drawTransformed(g, img, (int) frame % cols * frameW, (int) frame / cols
				* frameH, frameW, frameH, tx, x, y, anchor);
	}

	private static void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	private static String[] wrapText(String text, Font font, int maxWidth,
			char dummy)
	{
		String[] arrayOfString = null;

		Vector localVector = new Vector();

		try
		{

			// The trailing '^' flushes the last line. A '^' inside the text forces a break and is
			// itself dropped.
			String str1 = new StringBuffer(String.valueOf(text)).append('^')
					.toString();
			int breakPos = 0;
			int startPos = 0;

			for (int j = 0; j < str1.length(); j++)
			{
				char ch = str1.charAt(j);
				boolean shouldBreak = ch == '^';

				if (ch == ' ' || ch == ',')
				{
					if (isLatin1(ch))
					{
						breakPos = j;
					}
				}
				else if (shouldBreak)
				{
					breakPos = j;
				}
				else if (!isLatin1(ch))
				{
					// Every non-Latin-1 character is a break point, so text without spaces can
					// still wrap.
					breakPos = j;
				}

				boolean overflow;
				if (font.stringWidth(str1.substring(startPos, j + 1)) > maxWidth)
				{
					overflow = true;
				}
				else
				{
					overflow = false;
				}

				if ((overflow) || (shouldBreak))
				{
					if (overflow)
					{
						// On overflow the line breaks just before the character that no longer
						// fits, and that character starts the next line. An earlier space is not
						// reused.
						breakPos = j;
					}

					localVector.addElement(str1.substring(startPos, breakPos));
					if (shouldBreak)
					{
						startPos = breakPos + 1;
					}
					else
					{
						startPos = breakPos;
					}
				}
			}
		}
		catch (Exception ex)
		{
			// On failure the lines collected so far are still returned.
			System.out.println("subS");
		}

		arrayOfString = new String[localVector.size()];
		localVector.copyInto(arrayOfString);

		return arrayOfString;
	}

	private static boolean isLatin1(char ch)
	{
		if ((short) ch < 255)
			return true;
		else
			return false;
	}
}
