/*
 * Horizontal menu of items drawn inside a panel. Each item is a label plus an int[6] record:
 * flags, tag, extra width, icon sprite index, icon frame and numeric-label sprite index. paint
 * lays the items out left to right with itemSpacing before each one. update moves the selection
 * with wrap-around and sets finished on confirm or cancel. setBounds and layout must run after the
 * items are added, since spacing and centring come from their summed widths; reset releases the
 * cursor image and the option sprites.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu extends Sprite
{
	/**
	 * Bit 1 enables confirm and bit 2 enables cancel; the constructor forces both on.
	 */
	int flags;
	private short offsetX;
	private short offsetY;
	Vector labels;
	Vector itemData;
	private Image cursorImage;
	byte selectedIndex;
	TextListView subMenu;
	boolean finished;
	private short animFrame;
	AnimatedSprite[] options;
	/**
	 * Grows to the tallest option sprite used by setItemValue or clearItemFlag.
	 */
	short rowHeight;
	private short itemSpacing;
	boolean focused;

	public final void reset()
	{
		if (cursorImage != null)
		{
			GameData.releaseImage("/system/13");
			cursorImage = null;
		}
		if (subMenu != null)
		{
			subMenu.reset();
			subMenu = null;
		}
		if (options != null)
		{
			for (int i = 0; i < options.length; i++)
				options[i].release();
			options = null;
		}
	}
	
	public OptionMenu(int flags)
	{
		labels = new Vector();
		itemData = new Vector();
		selectedIndex = -1;
		focused = true;
		this.flags = flags;
		cursorImage = GameData.acquireImage("/system/13").frames[0];
		this.flags |= 3;
		rowHeight = 18;
		itemSpacing = (short) (cursorImage.getWidth() + 3);
	}
	
	public final void resetSelection()
	{
		if (labels.size() > 0)
			selectedIndex = 0;
		finished = false;
	}
	
	public final void addItem(String label, int itemFlags, int tag, int width)
	{
		labels.addElement(label);
		// Indices 3 and 5 start at -1, meaning no icon sprite and no numeric-label sprite yet.
		itemData.addElement(new int[] { itemFlags, tag, width, -1, 0, -1 });
		if (selectedIndex == -1)
			selectedIndex = 0;
	}
	
	public final void setItemValue(int i, int value)
	{
		int data[] = (int[]) itemData.elementAt(i);
		// Points the item's icon at options[1], so at least two option sheets must be added first.
		data[3] = 1;
		data[4] = value;
		if (options[1].frameHeight > rowHeight)
			rowHeight = (short)options[1].frameHeight;
	}
	
	public final void clearItemFlag(int i)
	{
		int data[] = (int[]) itemData.elementAt(i);
		// Points the item's numeric label at options[0].
		data[5] = 0;
		if (options[0].frameHeight > rowHeight)
			rowHeight = (short)options[0].frameHeight;
	}
	
	public final void addOption(String path, int rows, int cols)
	{
		// Grows the array by one per call, so the n-th sheet added becomes index n - 1, as item
		// records refer to it.
		if (options == null)
		{
			options = new AnimatedSprite[1];
		} else
		{
			AnimatedSprite sprites[] = new AnimatedSprite[options.length + 1];
			System.arraycopy(options, 0, sprites, 0, options.length);
			options = sprites;
		}
		AnimatedSprite sprite = new AnimatedSprite(path, rows, cols);
		options[options.length - 1] = sprite;
	}
	
	public final void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		UiHelper.drawPanel(g, 1, posX, posY, width, height);
		int x = posX + (int) offsetX;
		int y = posY + (int) offsetY;
		for (int i = 0; i < labels.size(); i++)
		{
			int itemX = x + itemSpacing;
			// animFrame cycles 0 to 3, so the cursor shifts by 0 or 1 pixel. With anchor 6 (LEFT |
			// VCENTER) it sits just left of the item.
			int cursorX = itemX + (animFrame >> 1) - cursorImage.getWidth();
			int afterOptionsX = itemX;
			int data[] = (int[]) itemData.elementAt(i);
			// Flag 4 draws frame data[4] of the icon sheet and moves the label past it.
			if ((data[0] & 4) != 0)
			{
				options[data[3]].renderFrame(g, afterOptionsX, y + (rowHeight - options[data[3]].frameHeight >> 1), data[4]);
				afterOptionsX += options[data[3]].frameWidth;
			}
			if ((data[0] & 8) != 0)
			{
				// Flag 8 parses the label as an integer and uses it as the frame to draw.
				options[data[5]].renderFrame(g, afterOptionsX, y + (rowHeight - options[data[5]].frameHeight + 1 >> 1), Integer.parseInt((String) labels.elementAt(i)));
			} else
			{
				g.setColor(0xffffff);
				UiHelper.drawRichText(g, (String) labels.elementAt(i), afterOptionsX, y, -1, false);
			}
			g.setClip(0, 0, 240, 320);
			if (focused && selectedIndex == i)
				g.drawImage(cursorImage, cursorX, y + (rowHeight + 1 >> 1), 6);
			// Each item takes itemSpacing plus icon width plus data[2].
			x = afterOptionsX + data[2];
		}

		if (subMenu != null)
			subMenu.paint(g);
	}
	
	public final void setBounds(int x, int y, int w, int h, int padding)
	{
		posX = (short) x;
		posY = (short) y;
		width = (short) w;
		height = (short) h;
		// Free width is shared equally: w 200, padding 20, content 120 and 3 items give 20.
		// labels.size() is the divisor.
		itemSpacing = (short) ((width - padding - contentWidth()) / labels.size());
	}
	
	public final void layout()
	{
		// Centres the row in the panel both ways.
		offsetX = (short) (width - totalWidth() >> 1);
		offsetY = (short) (height - rowHeight >> 1);
	}

	public final int totalWidth()
	{
		return contentWidth() + itemSpacing * labels.size();
	}

	private int contentWidth()
	{
		int sum = 0;
		for (int i = 0; i < itemData.size(); i++)
		{
			int data[] = (int[]) itemData.elementAt(i);
			sum += data[2];
		
			if ((data[0] & 4) != 0)
				sum += options[data[3]].frameWidth;
		}
		
		return sum;
	}
	
	public final void update()
	{
		if (focused)
		{
			animFrame++;
			animFrame %= 4;
			if (KeyInput.getKeys() != 0)
			{
				switch (KeyInput.getKeys())
				{
				case 4:
					selectedIndex--;
					// Left and right wrap around the ends.
					if (selectedIndex < 0)
						selectedIndex = (byte) (labels.size() - 1);
					KeyInput.clearKeys();
					break;

				case 8:
					selectedIndex++;
					if (selectedIndex > labels.size() - 1)
						selectedIndex = 0;
					KeyInput.clearKeys();
					break;

				case 16:
				case 32:
					if ((flags & 1) != 0)
					{
						finished = true;
						KeyInput.clearKeys();
					}
					break;
				
				case 64:
					if ((flags & 2) != 0)
					{
						// Cancel reports -1 as the selection.
						selectedIndex = -1;
						finished = true;
						KeyInput.clearKeys();
					}
					break;

				default:
					break;
				}
			}
		}
		if (subMenu != null)
			subMenu.update();
	}
}
